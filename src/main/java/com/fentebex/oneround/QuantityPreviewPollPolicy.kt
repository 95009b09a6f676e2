/*
 * Maps a polled preview state: in_flight keeps polling, idle replays the same id, anything else
 * retries the bridge.
 */
package com.fentebex.oneround

internal object QuantityPreviewPollPolicy {
    @JvmStatic
    fun resolve(state: String): QuantityPreviewPollAction = when (state) {
        "in_flight" -> QuantityPreviewPollAction.POLL_ACK
        "idle" -> QuantityPreviewPollAction.REPLAY_SAME_ID
        else -> QuantityPreviewPollAction.RETRY_BRIDGE
    }
}
