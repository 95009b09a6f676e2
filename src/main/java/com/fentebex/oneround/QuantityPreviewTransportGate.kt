/*
 * Lets one active preview hold at most one transport call or one scheduled retry at a time. start
 * picks the preview and bumps an epoch; beginCall or reserveSchedule returns that epoch as a
 * token, which completeCall or consumeSchedule must present to free the slot. expireCall,
 * invalidate and reset bump the epoch, so stale tokens are refused.
 */
package com.fentebex.oneround

internal class QuantityPreviewTransportGate {
    private var activePreviewId = ""
    private var epoch = 0L
    private var callInFlight = false
    private var schedulePending = false

    @Synchronized
    fun start(previewId: String): Boolean {
        if (previewId.isBlank()) return false
        activePreviewId = previewId
        epoch += 1L
        callInFlight = false
        schedulePending = false
        return true
    }

    @Synchronized
    fun beginCall(previewId: String): Long? {
        // Null means the slot is busy or the preview is no longer active, so the caller must not
        // send.
        if (previewId != activePreviewId || callInFlight || schedulePending) return null
        callInFlight = true
        return epoch
    }

    @Synchronized
    fun completeCall(previewId: String, token: Long): Boolean {
        if (previewId != activePreviewId || token != epoch || !callInFlight) return false
        callInFlight = false
        return true
    }

    @Synchronized
    fun reserveSchedule(previewId: String): Long? {
        if (previewId != activePreviewId || callInFlight || schedulePending) return null
        schedulePending = true
        return epoch
    }

    @Synchronized
    fun consumeSchedule(previewId: String, token: Long): Boolean {
        if (previewId != activePreviewId || token != epoch || !schedulePending) return false
        schedulePending = false
        return true
    }

    @Synchronized
    fun expireCall(previewId: String, token: Long): Boolean {
        if (previewId != activePreviewId || token != epoch || !callInFlight) return false
        // The epoch bump makes a late completeCall from the expired call fail, e.g. token 3
        // against epoch 4.
        epoch += 1L
        callInFlight = false
        schedulePending = false
        return true
    }

    @Synchronized
    fun invalidate(previewId: String): Boolean {
        if (previewId != activePreviewId) return false
        epoch += 1L
        callInFlight = false
        schedulePending = false
        return true
    }

    @Synchronized
    fun reset() {
        activePreviewId = ""
        epoch += 1L
        callInFlight = false
        schedulePending = false
    }
}
