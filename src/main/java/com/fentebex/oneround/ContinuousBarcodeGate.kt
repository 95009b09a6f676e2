/*
 * Turns per-frame barcode readings into single submissions. A value is emitted only after it
 * appears in confirmationHits frames, each within confirmationWindowMs of the previous one. The
 * emitted code is then held, so it is not resubmitted while it stays in view. A held code is
 * released once it has been absent for at least heldReleaseMs. Nothing new is emitted while a code
 * is held or until markSubmissionComplete is called. Timestamps come from the caller, and there is
 * no locking.
 */
package com.fentebex.oneround

internal class ContinuousBarcodeGate @JvmOverloads constructor(
    private val confirmationHits: Int = 2,
    private val confirmationWindowMs: Long = 800L,
    private val heldReleaseMs: Long = 650L,
    private val minBarcodeLength: Int = 4,
    private val maxBarcodeLength: Int = 200
) {
    private var candidate: String? = null
    private var candidateHits = 0
    private var candidateLastSeenAt = 0L
    private var heldValue: String? = null
    private var heldAbsentSince = 0L
    private var submissionInFlight = false

    fun onFrame(values: List<String>, nowMs: Long): String? {
        // Only the first value that is still at least minBarcodeLength long after trimming and
        // truncation is considered; other values in the frame are ignored.
        val normalized = values
            .asSequence()
            .map(::normalize)
            .firstOrNull { it.length >= minBarcodeLength } ?: run {
                resetCandidate()
                markHeldValueAbsent(nowMs)
                return null
            }

        // While the held code stays in view, its absence timer restarts.
        if (normalized == heldValue) {
            heldAbsentSince = 0L
            resetCandidate()
            return null
        }

        // A different code in view counts as the held one being absent.
        markHeldValueAbsent(nowMs)
        if (heldValue != null) {
            resetCandidate()
            return null
        }

        if (submissionInFlight) {
            resetCandidate()
            return null
        }

        // With the defaults, reads at 0 ms and 500 ms make a second hit and emit the code. Reads
        // at 0 ms and 900 ms exceed the 800 ms window, so the count restarts at 1.
        val hits = if (
            candidate == normalized &&
            nowMs - candidateLastSeenAt <= confirmationWindowMs
        ) {
            candidateHits += 1
            candidateHits
        } else {
            candidate = normalized
            candidateHits = 1
            1
        }
        candidateLastSeenAt = nowMs

        if (hits < confirmationHits) return null

        heldValue = normalized
        heldAbsentSince = 0L
        submissionInFlight = true
        resetCandidate()
        return normalized
    }

    fun markSubmissionComplete() {
        submissionInFlight = false
    }

    fun reset() {
        resetCandidate()
        heldValue = null
        heldAbsentSince = 0L
        submissionInFlight = false
    }

    private fun resetCandidate() {
        candidate = null
        candidateHits = 0
        candidateLastSeenAt = 0L
    }

    private fun markHeldValueAbsent(nowMs: Long) {
        if (heldValue == null) return
        // heldAbsentSince 0 means "not absent". With the default 650 ms, an absence first seen at
        // 1000 releases the held code on a frame at 1650.
        if (heldAbsentSince == 0L) {
            heldAbsentSince = nowMs
        } else if (nowMs - heldAbsentSince >= heldReleaseMs) {
            heldValue = null
            heldAbsentSince = 0L
        }
    }

    /**
     * Trims whitespace first, then cuts to maxBarcodeLength characters.
     */
    fun normalize(value: String): String =
        value.trim().take(maxBarcodeLength)
}
