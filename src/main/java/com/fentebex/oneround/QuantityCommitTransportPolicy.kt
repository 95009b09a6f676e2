/*
 * Maps a commit send result: accepted or duplicate polls for acknowledgement, busy or empty
 * retries the same id, anything else is uncertain.
 */
package com.fentebex.oneround

internal object QuantityCommitTransportPolicy {
    @JvmStatic
    fun resolve(result: String): QuantityCommitTransportAction =
        when (result) {
            "accepted", "duplicate" -> QuantityCommitTransportAction.POLL_ACK
            "busy", "" -> QuantityCommitTransportAction.RETRY_SAME_ID
            else -> QuantityCommitTransportAction.MARK_UNCERTAIN
        }
}
