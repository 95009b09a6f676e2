/*
 * Next steps after dispatching a quantity preview, chosen by QuantityPreviewDispatchPolicy.
 */
package com.fentebex.oneround

internal enum class QuantityPreviewDispatchAction {
    POLL_ACK,
    RETRY_SAME_ID,
    DEFINITIVE_MISSING,
    FAIL,
}
