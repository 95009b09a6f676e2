/*
 * Approves a navigation only if it stays on the current host and port over HTTPS without user info
 * and hits a barcode page with every expected parameter.
 */
package com.fentebex.oneround

internal object ProductLinkNavigationPolicy {
    @JvmStatic
    fun isAllowed(
        scheme: String,
        targetHost: String,
        targetPort: Int,
        currentHost: String,
        currentPort: Int,
        userInfoPresent: Boolean,
        path: String,
        storeId: String?,
        channel: String?,
        searchByName: String?,
        missingBarcode: String?,
        expectedBarcode: String,
        fragment: String?,
    ): Boolean {
        val isBarcodePath = path == "/order/barcode.php" || path == "/gnuboard/order/barcode.php"
        // A missing, non-numeric or overflowing store id becomes null and fails; missingBarcode is
        // trimmed before comparison but expectedBarcode is not, and the fragment must be exactly
        // or_scan_form.
        val id = storeId?.toLongOrNull()
        return scheme.equals("https", ignoreCase = true) &&
            targetHost.equals(currentHost, ignoreCase = true) &&
            targetPort == currentPort &&
            !userInfoPresent &&
            isBarcodePath &&
            id != null &&
            id > 0 &&
            !channel.isNullOrBlank() &&
            searchByName == "1" &&
            missingBarcode?.trim() == expectedBarcode &&
            fragment == "or_scan_form"
    }
}
