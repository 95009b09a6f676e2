/*
 * Buckets time since a scan started into coarse labels; a non-positive start or a clock earlier
 * than it gives invalid. E.g. 999 ms gives under_1s, 20000 ms over_20s.
 */
package com.fentebex.oneround

internal object ScanElapsedBucket {
    @JvmStatic
    fun from(startedAt: Long, now: Long): String {
        if (startedAt <= 0L || now < startedAt) return "invalid"
        val elapsed = now - startedAt
        return when {
            elapsed in 0L until 250L -> "under_250ms"
            elapsed in 250L until 1_000L -> "under_1s"
            elapsed in 1_000L until 3_000L -> "under_3s"
            elapsed in 3_000L until 10_000L -> "under_10s"
            elapsed in 10_000L until 20_000L -> "under_20s"
            else -> "over_20s"
        }
    }
}
