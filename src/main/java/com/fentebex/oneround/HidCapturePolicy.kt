/*
 * Decides where HID scanner input goes in two stages. resolve picks a route when a capture begins,
 * and canDeliver re-checks that route against the current state before input is handed over, so a
 * change in between drops the input.
 */
package com.fentebex.oneround

/**
 * Route policy for HID scanner input. Quantity preview is authorized
 * only inside the current session's visible scanner; legacy requires
 * continuous (non-quantity) mode.
 */
internal object HidCapturePolicy {
    @JvmStatic
    fun resolve(
        hasSession: Boolean,
        scannerVisible: Boolean,
        quantityMode: Boolean,
        quantityUnlocked: Boolean
    ): HidCaptureRoute {
        // Checked before visibility, so a missing session always routes to WEB.
        if (!hasSession) return HidCaptureRoute.WEB
        if (!scannerVisible) return HidCaptureRoute.BLOCKED
        return when {
            !quantityMode -> HidCaptureRoute.CONTINUOUS_LEGACY
            quantityUnlocked -> HidCaptureRoute.QUANTITY_PREVIEW
            else -> HidCaptureRoute.BLOCKED
        }
    }

    /**
     * Every route needs barcodePage. Session routes also need the session captured at start to be
     * non-blank and still current.
     */
    @JvmStatic
    fun canDeliver(
        route: HidCaptureRoute,
        capturedSessionId: String?,
        currentSessionId: String?,
        scannerVisible: Boolean,
        quantityMode: Boolean,
        quantityUnlocked: Boolean,
        barcodePage: Boolean
    ): Boolean = barcodePage && when (route) {
        // WEB input is delivered only while there is still no session.
        HidCaptureRoute.WEB -> currentSessionId == null
        HidCaptureRoute.CONTINUOUS_LEGACY ->
            capturedSessionId != null && !capturedSessionId.isBlank() &&
            capturedSessionId == currentSessionId && scannerVisible && !quantityMode
        HidCaptureRoute.QUANTITY_PREVIEW ->
            capturedSessionId != null && !capturedSessionId.isBlank() &&
            capturedSessionId == currentSessionId && scannerVisible && quantityMode && quantityUnlocked
        HidCaptureRoute.NONE, HidCaptureRoute.BLOCKED -> false
    }
}
