package com.fentebex.oneround

/**
 * A product link is offered only for a server-verified "missing" status
 * that comes with no available quantities, no action and no URL.
 */
object LegacyProductLinkOfferPolicy {
    /**
     * Exact, case-sensitive match on "missing". Any available quantity, action or URL blocks the
     * offer.
     */
    @JvmStatic
    fun shouldResolve(
        status: String,
        serverVerified: Boolean,
        hasAvailable: Boolean,
        hasAction: Boolean,
        hasUrl: Boolean
    ): Boolean =
        status == "missing" &&
            serverVerified &&
            !hasAvailable &&
            !hasAction &&
            !hasUrl
}
