/*
 * A pending flag blocks new input; a replay needs a valid record whose age falls between zero and
 * the TTL, inclusive.
 */
package com.fentebex.oneround

object PendingQuantityCommitPolicy {
    @JvmStatic
    fun blocksNewInput(pendingFlag: Boolean): Boolean = pendingFlag

    @JvmStatic
    fun canReplay(structurallyValid: Boolean, createdAt: Long, now: Long, ttlMs: Long): Boolean {
        val ageMs = now - createdAt
        return structurallyValid && ttlMs > 0L && ageMs in 0..ttlMs
    }
}
