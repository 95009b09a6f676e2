/*
 * Drives the quantity flow on a page that answers quantity-ready. A confirmed scan calls
 * OneRoundScanner.preview, whose onQuantityPreview callback fills the quantity panel; a quantity
 * or sales-target button then sends a commit under a delivery id, which ShopPage acknowledges
 * through onQuantityCommit. ShopPage's online flag makes commit answer offline, which leaves the
 * commit uncertain; the app keeps it in MainActivity.COMMIT_PREFERENCES so it can be retried or
 * replayed when the activity starts again.
 */
package com.fentebex.oneround

import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuantityTest {
    private fun ShopPage.scan(barcode: String = MILK) = repeat(2) { hold(barcode) }

    private fun ShopPage.click(id: Int) {
        activity.findViewById<View>(id).performClick()
        answer()
    }

    /** Scans the milk and taps [button] while the page is off line: the commit is left uncertain. */
    private fun ShopPage.addOffline(button: Int = R.id.scanner_quantity_3) = apply {
        scan()
        online = false
        click(button)
    }

    /**
     * Null means the app holds no uncertain commit.
     */
    private fun pending(page: ShopPage) =
        page.activity.getSharedPreferences(MainActivity.COMMIT_PREFERENCES, 0).getString(MainActivity.PREF_PENDING_COMMIT, null)

    @Test
    fun aScannedProductAddedWithQuantityThreeRaisesTheCartByThree() {
        val page = openScanner("quantity-ready")
        page.cart[MILK] = 15
        page.scan()
        assertEquals("유기농 우유 1L", page.text(R.id.scanner_product_name))
        assertEquals("장바구니 15개", page.text(R.id.scanner_current_quantity))
        // Milk allows at most 20 and the cart holds 15, so 5 still fits and 6 would exceed the
        // maximum.
        assertTrue(page.activity.findViewById<View>(R.id.scanner_quantity_5).isEnabled)
        assertFalse(page.activity.findViewById<View>(R.id.scanner_quantity_6).isEnabled)
        page.click(R.id.scanner_quantity_3)
        assertEquals(18, page.cart[MILK])
        assertEquals("3개를 담았습니다.", page.text(R.id.scanner_status))
        assertEquals(null, pending(page))
        // After a success the panel stays up until the main looper has run for a while; 1200 ms is
        // enough to close it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertFalse(page.shown(R.id.scanner_quantity_panel))
        page.scan()
        assertEquals("장바구니 18개", page.text(R.id.scanner_current_quantity))
    }

    @Test
    fun theSalesTargetSetsTheCartToIt() {
        val page = openScanner("quantity-ready")
        page.scan()
        page.click(R.id.scanner_sales_target_button)
        // The page sets the cart to the target, 6, only for the match_sales_2w operation.
        assertEquals(6, page.cart[MILK])
        assertTrue(page.commits.single().endsWith(":t2"))
        assertEquals("판매 목표 6개로 맞췄습니다.", page.text(R.id.scanner_status))
        // The bread has no sales target, so the preview reports salesTargetAvailable false.
        page.scan("8809876543217")
        assertFalse(page.activity.findViewById<View>(R.id.scanner_sales_target_button).isEnabled)
    }

    @Test
    fun aCartChangedSinceThePreviewFailsTheCommitForGood() {
        val page = openScanner("quantity-ready")
        page.scan()
        // The selection token hashes the barcode with the cart quantity, so changing 0 to 1 means
        // no product matches the token and the page acks selection_changed.
        page.cart[MILK] = 1
        page.click(R.id.scanner_quantity_3)
        assertEquals(1, page.cart[MILK])
        assertEquals("처리하지 못했습니다. 다시 스캔해 주세요.", page.text(R.id.scanner_status))
        assertFalse(page.shown(R.id.scanner_quantity_panel))
        assertEquals(null, pending(page))
    }

    @Test
    fun anUncertainCommitIsRetriedUnderTheSameId() {
        val page = openScanner("quantity-ready").addOffline()
        assertTrue(page.shown(R.id.scanner_retry_button))
        assertEquals("담기 결과를 확인하지 못했습니다. 다시 시도해 주세요.", page.text(R.id.scanner_status))
        // Closing while a commit is uncertain raises a dialog rather than closing the scanner.
        page.activity.findViewById<View>(R.id.scanner_close_button).performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        page.online = true
        // The retry reuses the delivery id, so commits lists it twice but holds one distinct id,
        // and the cart rises once.
        page.click(R.id.scanner_retry_button)
        assertEquals(1, page.commits.distinct().size)
        assertEquals(3, page.cart[MILK])
        assertTrue(ShadowLog.getLogsForTag("OneRoundScanner").any { it.msg.contains("event=uncertain") })
    }

    @Test
    fun aPendingCommitIsReplayedAfterARestartUnlessItExpired() {
        val first = openScanner("quantity-ready").addOffline()
        assertNotNull(pending(first))
        // Each ShopPage records its own commits; equal lists show that the new activity replayed
        // the stored commit under the same id.
        val second = openScanner("quantity-ready")
        assertEquals(first.commits, second.commits)
        assertEquals(3, second.cart[MILK])
        assertEquals(null, pending(second))

        // Lets the success panel close so the next scan starts a new preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        second.addOffline(R.id.scanner_quantity_2)
        assertEquals(2, second.commits.toSet().size)
        // The stored commit is backdated by 11 minutes, so the third start drops it instead of
        // sending it.
        val stored = JSONObject(pending(second)!!).put("createdAt", System.currentTimeMillis() - 11 * 60_000)
        second.activity.getSharedPreferences(MainActivity.COMMIT_PREFERENCES, 0).edit()
            .putString(MainActivity.PREF_PENDING_COMMIT, stored.toString()).commit()
        val third = openScanner("quantity-ready")
        assertTrue(third.commits.isEmpty())
        assertEquals("끝나지 않은 담기 요청이 만료되어 취소했습니다.", third.text(R.id.scanner_status))
        assertEquals(null, pending(third))
    }
}
