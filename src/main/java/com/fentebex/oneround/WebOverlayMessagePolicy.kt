package com.fentebex.oneround

internal object WebOverlayMessagePolicy {
    @JvmStatic
    fun resolve(
        payload: String?,
        sourceScheme: String?,
        sourceHost: String?,
        sourcePort: Int,
        isMainFrame: Boolean,
        trustedHost: String
    ): WebOverlayMessage? {
        val trustedOrigin = sourceScheme.equals("https", ignoreCase = true) &&
            (
                sourceHost.equals(trustedHost, ignoreCase = true) ||
                    sourceHost.equals("www.$trustedHost", ignoreCase = true)
                ) &&
            (sourcePort == -1 || sourcePort == 443)
        if (!isMainFrame || !trustedOrigin) {
            return null
        }

        // Expected payload: "<action>|<document token>"
        val parts = payload.orEmpty().split('|', limit = 2)
        // Splitting with limit 2 leaves any further '|' in the token, so "overlay:open|a|b" yields
        // the token "a|b", which fails the pattern.
        if (parts.size != 2 || !DOCUMENT_TOKEN_PATTERN.matches(parts[1])) {
            return null
        }

        val state = when (parts[0]) {
            "overlay:open" -> WebOverlayState.OPEN
            "overlay:closed" -> WebOverlayState.CLOSED
            else -> return null
        }
        return WebOverlayMessage(state, parts[1])
    }

    /**
     * Lowercase UUID layout, with the version digit 1 to 5 and the variant digit 8, 9, a or b.
     */
    private val DOCUMENT_TOKEN_PATTERN =
        Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
}
