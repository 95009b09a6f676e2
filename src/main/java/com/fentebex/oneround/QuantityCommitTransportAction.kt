/*
 * Next steps after sending a quantity commit, chosen by QuantityCommitTransportPolicy.
 */
package com.fentebex.oneround

internal enum class QuantityCommitTransportAction {
    POLL_ACK,
    RETRY_SAME_ID,
    MARK_UNCERTAIN,
}
