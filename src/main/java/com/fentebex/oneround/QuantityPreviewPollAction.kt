/*
 * Next steps after polling a quantity preview, chosen by QuantityPreviewPollPolicy.
 */
package com.fentebex.oneround

internal enum class QuantityPreviewPollAction {
    POLL_ACK,
    REPLAY_SAME_ID,
    RETRY_BRIDGE,
}
