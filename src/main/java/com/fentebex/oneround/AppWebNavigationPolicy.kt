/*
 * Decides how navigation treats a URL by first requiring it to be an https address on the given
 * trusted host, then checking its path and, for one check, a query flag. Every public check shares
 * trustedHttpsUri and normalizedPath and keeps no state. A URL that fails the host test gives
 * false, except in isExitBoundary, where it gives true.
 */
package com.fentebex.oneround

import java.net.URI

internal object AppWebNavigationPolicy {
    private fun trustedHttpsUri(rawUrl: String, trustedHost: String): URI? = try {
        val uri = URI(rawUrl.trim())
        val host = uri.host.orEmpty()
        val hostMatches = host.equals(trustedHost, true) ||
            host.equals("$trustedHost", true)
        if (uri.scheme.equals("https", true) &&
            hostMatches &&
            uri.port in listOf(-1, 443) &&
            uri.userInfo.isNullOrBlank()
        ) {
            uri
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }

    private fun normalizedPath(uri: URI): String = uri.path?.ifBlank { "/" } ?: "/"

    private fun hasQueryFlag(uri: URI, key: String, value: String): Boolean =
        uri.rawQuery.orEmpty()
            .split(*charArrayOf())
            .any { part ->
                val partKey = part.substringBefore('=')
                // A part with no '=' gets an empty value, and matching is exact and case-sensitive
                // on the still-encoded query, so a bare app_external never matches value 1.
                val partValue = part.substringAfter('=', "")
                partKey == key && partValue == value
            }

    @JvmStatic
    fun isExplicitServiceWebsiteLink(rawUrl: String, trustedHost: String): Boolean {
        val uri = trustedHttpsUri(rawUrl, trustedHost) ?: return false
        return normalizedPath(uri) == "/" && hasQueryFlag(uri, "app_external", "1")
    }

    @JvmStatic
    fun isPublicSiteRoot(rawUrl: String, trustedHost: String): Boolean {
        val uri = trustedHttpsUri(rawUrl, trustedHost) ?: return false
        return normalizedPath(uri) == "/"
    }

    @JvmStatic
    fun shouldResetHistory(rawUrl: String, trustedHost: String): Boolean {
        val uri = trustedHttpsUri(rawUrl, trustedHost) ?: return false
        return when (normalizedPath(uri).trimEnd(*charArrayOf())) {
            "/order", "/order/index.php",
            "/gnuboard/order", "/gnuboard/order/index.php",
            "/bbs/login.php" -> true
            else -> false
        }
    }

    @JvmStatic
    fun isExitBoundary(rawUrl: String, trustedHost: String): Boolean {
        // Unlike the other checks, a URL that fails the trusted https test counts as an exit
        // boundary.
        val uri = trustedHttpsUri(rawUrl, trustedHost) ?: return true
        val path = normalizedPath(uri).trimEnd(*charArrayOf())
        return path.isBlank() ||
            path in setOf(
                "",
                "", "/order", "/order/index.php", "/order/app_entry.php",
                "/gnuboard/order", "/gnuboard/order/index.php", "/gnuboard/order/app_entry.php",
            )
    }

    @JvmStatic
    fun canNavigateBackTo(rawUrl: String, trustedHost: String): Boolean {
        val uri = trustedHttpsUri(rawUrl, trustedHost) ?: return false
        val path = normalizedPath(uri)
        if (path.endsWith("") || path.endsWith("/order/app_entry.php")) return false
        return path.startsWith("/order/") ||
            path.startsWith("/gnuboard/order/") ||
            path.startsWith("/billing/") ||
            path.startsWith("")
    }
}
