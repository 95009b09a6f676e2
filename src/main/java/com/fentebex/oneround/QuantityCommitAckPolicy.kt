/*
 * Maps a commit acknowledgement status to an action; only server-verified statuses can give
 * success or definitive failure, and unknown ones are uncertain.
 */
package com.fentebex.oneround

internal object QuantityCommitAckPolicy {
    private val definitiveFailures = setOf(
        "missing",
        "unavailable",
        "ambiguous",
        "selection_changed",
        "maximum_reached",
    )

    @JvmStatic
    fun resolve(status: String, serverVerified: Boolean): QuantityCommitAckAction {
        // Checked before verification, so an unverified in-progress status still retries with the
        // same id.
        if (status == "request_in_progress") return QuantityCommitAckAction.RETRY_SAME_ID
        if (!serverVerified) return QuantityCommitAckAction.UNCERTAIN
        return when (status) {
            "success" -> QuantityCommitAckAction.SUCCESS
            in definitiveFailures -> QuantityCommitAckAction.DEFINITIVE_FAILURE
            else -> QuantityCommitAckAction.UNCERTAIN
        }
    }
}
