/*
 * Uses the quantity acknowledgement precedence with sales-target failures: in-progress retries,
 * unverified is uncertain, then success, a listed definitive failure, or uncertain.
 */
package com.fentebex.oneround

internal object SalesTargetCommitAckPolicy {
    @JvmStatic
    fun resolve(status: String, serverVerified: Boolean): QuantityCommitAckAction =
        when {
            status == "request_in_progress" -> QuantityCommitAckAction.RETRY_SAME_ID
            !serverVerified -> QuantityCommitAckAction.UNCERTAIN
            status == "success" -> QuantityCommitAckAction.SUCCESS
            status in setOf(
                "sales_target_unavailable",
                "target_not_allowed",
                "cart_changed",
                "selection_changed",
            ) -> QuantityCommitAckAction.DEFINITIVE_FAILURE
            else -> QuantityCommitAckAction.UNCERTAIN
        }
}
