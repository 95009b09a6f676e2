/*
 * Offers product linking only when available, the action is search_and_link, and a trusted target
 * exists.
 */
package com.fentebex.oneround

internal object ProductLinkOfferPolicy {
    const val SEARCH_AND_LINK_ACTION = "search_and_link"

    @JvmStatic
    fun canOffer(available: Boolean, action: String, trustedTargetAvailable: Boolean): Boolean {
        return available && action == SEARCH_AND_LINK_ACTION && trustedTargetAvailable
    }
}
