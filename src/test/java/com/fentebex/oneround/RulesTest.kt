/*
 * Calls the scanner's and shell's policy objects directly with plain values, with no activity or
 * WebView, so each edge case costs one assertion. The gate is fed frames with explicit millisecond
 * times, and the other checks pass raw answers, ids, URL parts and flags straight to each resolve
 * or matches method.
 */
package com.fentebex.oneround

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that the scanner's jobs rest on, where the jobs' own tests take one branch only. */
class RulesTest {
    @Test
    fun theGateConfirmsWithinItsWindowAndHoldsUntilTheValueIsGone() {
        // Trace: frames at 0 and 900 return nothing, the padded value at 1400 is confirmed
        // trimmed, and after markSubmissionComplete a different value and then an empty frame
        // return nothing. Once MILK is back, it takes two frames again, at 2300 and 2400, to be
        // confirmed.
        val gate = ContinuousBarcodeGate()
        assertNull(gate.onFrame(listOf(MILK), 0))
        assertNull(gate.onFrame(listOf(MILK), 900))
        assertEquals(MILK, gate.onFrame(listOf(" $MILK "), 1400))
        gate.markSubmissionComplete()
        assertNull(gate.onFrame(listOf("123"), 1500))
        assertNull(gate.onFrame(emptyList(), 2200))
        assertNull(gate.onFrame(listOf(MILK), 2300))
        assertEquals(MILK, gate.onFrame(listOf(MILK), 2400))
    }

    @Test
    fun commitAnswersAndAcksRetryOnlyWhatMayBeSentAgain() {
        // An empty transport answer may be sent again under the same id, while offline leaves the
        // outcome uncertain; an ack status of success with the flag false is uncertain too.
        assertEquals(QuantityCommitTransportAction.RETRY_SAME_ID, QuantityCommitTransportPolicy.resolve(""))
        assertEquals(QuantityCommitTransportAction.MARK_UNCERTAIN, QuantityCommitTransportPolicy.resolve("offline"))
        assertEquals(QuantityCommitAckAction.RETRY_SAME_ID, QuantityCommitAckPolicy.resolve("request_in_progress", false))
        assertEquals(QuantityCommitAckAction.UNCERTAIN, QuantityCommitAckPolicy.resolve("success", false))
        assertEquals(QuantityCommitAckAction.DEFINITIVE_FAILURE, SalesTargetCommitAckPolicy.resolve("cart_changed", true))
        // A requested 3 against an acked 30 is not accepted as a match.
        assertFalse(QuantityCommitEnvelopePolicy.requestedQuantityMatches(3, 30))
        assertFalse(SalesTargetCommitEnvelopePolicy.matches("match_sales_2w", 0, 6, 2, 6, 4, 7))
        // No sequence is taken from an id with another prefix or with sequence c0.
        assertNull(NativeDeliveryIdPolicy.commitSequence("s1", "s2:c1"))
        assertNull(NativeDeliveryIdPolicy.commitSequence("s1", "s1:c0"))
        assertFalse(PendingQuantityCommitPolicy.canReplay(true, 2_000, 1_000, 600_000))
    }

    @Test
    fun hardwareKeysAndProductLinksStayOnTheTrustedBarcodePage() {
        assertEquals(HidCaptureRoute.BLOCKED, HidCapturePolicy.resolve(true, false, false, true))
        assertFalse(HidCapturePolicy.canDeliver(HidCaptureRoute.WEB, null, null, false, false, true, false))
        assertFalse(HidCapturePolicy.canDeliver(HidCaptureRoute.CONTINUOUS_LEGACY, "s1", "s2", true, false, true, true))
        // Only port and store_id vary; every other part is held equal to the expected values.
        fun link(port: Int, storeId: String) = ProductLinkNavigationPolicy.isAllowed(
            "https", "shop.example", port, "shop.example", -1, false, "/order/barcode.php", storeId, "web", "1", MILK, MILK, "or_scan_form"
        )
        assertFalse(link(8443, "7"))
        assertFalse(link(-1, "0"))
        // A trailing slash after barcode.php is not taken for the expected page.
        assertFalse(ProductLinkHandoffNavigationPolicy.isExpected("https://shop.example/order/barcode.php/", "shop.example"))
        assertNull(WebOverlayMessagePolicy.resolve("overlay:open|00000000-0000-4000-8000-000000000000", "http", "shop.example", -1, true, "shop.example"))
    }
}
