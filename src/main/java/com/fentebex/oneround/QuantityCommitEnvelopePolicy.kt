/*
 * With no expected quantity anything matches; otherwise expected must be 1 to 10 and equal actual.
 */
package com.fentebex.oneround

internal object QuantityCommitEnvelopePolicy {
    @JvmStatic
    fun requestedQuantityMatches(expected: Int?, actual: Int): Boolean =
        expected == null || (expected in 1..10 && actual == expected)
}
