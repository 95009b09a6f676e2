/*
 * Allows pull-to-refresh only on a trusted GET URL while no page load, scanner or pending scanner
 * launch, durable mutation, error, file chooser or open overlay is active.
 */
package com.fentebex.oneround

internal object PullToRefreshPolicy {
    @JvmStatic
    fun isAllowed(
        trustedGetUrl: Boolean,
        pageLoadInProgress: Boolean,
        scannerActive: Boolean,
        scannerLaunchPending: Boolean,
        durableMutationPending: Boolean,
        errorVisible: Boolean,
        fileChooserActive: Boolean,
        webOverlayState: WebOverlayState,
    ): Boolean {
        return trustedGetUrl &&
            !pageLoadInProgress &&
            !scannerActive &&
            !scannerLaunchPending &&
            !durableMutationPending &&
            !errorVisible &&
            !fileChooserActive &&
            webOverlayState == WebOverlayState.CLOSED
    }
}
