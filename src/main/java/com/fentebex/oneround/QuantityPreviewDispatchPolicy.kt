/*
 * Maps a preview dispatch result: accepted or duplicate polls, transient results such as busy or
 * an unavailable bridge retry the same id, missing is definitive, anything else fails.
 */
package com.fentebex.oneround

internal object QuantityPreviewDispatchPolicy {
    @JvmStatic
    fun resolve(result: String): QuantityPreviewDispatchAction = when (result) {
        "accepted", "duplicate" -> QuantityPreviewDispatchAction.POLL_ACK
        "transport_error", "", "busy", "bridge_unavailable" -> QuantityPreviewDispatchAction.RETRY_SAME_ID
        "missing" -> QuantityPreviewDispatchAction.DEFINITIVE_MISSING
        else -> QuantityPreviewDispatchAction.FAIL
    }
}
