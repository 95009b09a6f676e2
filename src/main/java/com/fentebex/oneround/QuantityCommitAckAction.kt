/*
 * Outcomes that the quantity and sales-target acknowledgement policies map statuses to.
 */
package com.fentebex.oneround

internal enum class QuantityCommitAckAction {
    SUCCESS,
    RETRY_SAME_ID,
    DEFINITIVE_FAILURE,
    UNCERTAIN,
}
