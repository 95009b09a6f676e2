/*
 * Retries only for status "legacy" in continuous mode on the expected bridge page; with
 * maximumAttempts 3, attempts 0 to 2 retry.
 */
package com.fentebex.oneround

internal object CameraBridgeReadinessPolicy {
    @JvmStatic
    fun shouldRetry(
        status: String,
        continuous: Boolean,
        expectedBridgePage: Boolean,
        attempt: Int,
        maximumAttempts: Int,
    ): Boolean =
        status == "legacy" &&
            continuous &&
            expectedBridgePage &&
            attempt in 0 until maximumAttempts
}
