/*
 * Accepts a match_sales_2w result only if nothing was requested and the cart reached a positive
 * target exactly; e.g. before 3, target 5 needs after 5, cart 5, changed 2.
 */
package com.fentebex.oneround

internal object SalesTargetCommitEnvelopePolicy {
    @JvmStatic
    fun matches(
        operation: String,
        requestedQuantity: Int,
        matchedTarget: Int,
        before: Int,
        after: Int,
        changed: Int,
        cartQuantity: Int,
    ): Boolean =
        operation == "match_sales_2w" &&
            requestedQuantity == 0 &&
            matchedTarget > 0 &&
            before >= 0 &&
            after == matchedTarget &&
            cartQuantity == after &&
            changed == after - before
}
