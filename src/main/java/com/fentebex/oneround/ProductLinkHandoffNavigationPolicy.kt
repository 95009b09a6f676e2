/*
 * Decides whether a URL is an expected handoff to the trusted store's cart-update or barcode
 * pages: HTTPS only, the trusted host or its www form, default port, no user info, and an exact
 * listed path.
 */
package com.fentebex.oneround

import java.net.URI

internal object ProductLinkHandoffNavigationPolicy {
    private val allowedPaths = setOf(
        "/order/cart_update.php",
        "/gnuboard/order/cart_update.php",
        "/order/pebiz_cart_update.php",
        "/gnuboard/order/pebiz_cart_update.php",
        "/order/barcode.php",
        "/gnuboard/order/barcode.php",
    )

    @JvmStatic
    fun isExpected(rawUrl: String?, trustedHost: String): Boolean {
        // An unparsable URL returns false instead of throwing; a port of -1 means none was given,
        // and query and fragment are not checked.
        val uri = try {
            URI(rawUrl.orEmpty())
        } catch (_: Exception) {
            return false
        }
        val host = uri.host
        return uri.scheme.equals("https", ignoreCase = true) &&
            (
                host.equals(trustedHost, ignoreCase = true) ||
                host.equals("www.$trustedHost", ignoreCase = true)
            ) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.userInfo.isNullOrBlank() &&
            uri.path in allowedPaths
    }
}
