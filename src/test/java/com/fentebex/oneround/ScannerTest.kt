/*
 * Tests the camera scanner and hardware-key scans, and defines helpers that the other Robolectric
 * tests share. Tapping the scan button makes the app ask OneRoundScanner.status. The page's answer
 * decides what follows: busy shows a toast, legacy is asked again until the panel opens,
 * legacy-ready submits each confirmed barcode once, and quantity-ready previews it for a quantity.
 * ShopPage treats a URL as the barcode page when its path ends in /order/barcode.php, and it
 * answers scanner calls only there.
 */
package com.fentebex.oneround

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Relative on purpose: startApp wraps it in an oneroundseller link, and relative links resolve
 * against the shop origin.
 */
const val BARCODE_PAGE = "/order/barcode.php?store_id=7&channel=web"
const val MILK = "8801234567893"

/** Opens the barcode page, grants the camera and taps the scan button; the page answers with [status]. */
fun openScanner(status: String): ShopPage {
    // Order matters: the page must be loaded and the status set before the tap, and the camera
    // must be granted so that the tap opens the camera rather than asking for permission; answer
    // then replies to the status call.
    val page = startApp(BARCODE_PAGE)
    page.load()
    page.status = status
    shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
    page.activity.findViewById<View>(R.id.scan_button).performClick()
    page.answer()
    return page
}

fun ShopPage.text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

fun ShopPage.shown(id: Int): Boolean = activity.findViewById<View>(id).isShown

/** A hardware scanner types [value] and ENTER. */
fun ShopPage.type(value: String) {
    // Each character becomes KEYCODE_<char>, so only characters with such a key code can be typed;
    // an empty value sends ENTER alone.
    for (key in value.map { KeyEvent.keyCodeFromString("KEYCODE_$it") } + KeyEvent.KEYCODE_ENTER) {
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, 0, 1, 0))
    }
    answer()
}

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    @Test
    fun scanButtonNeedsTheBarcodePageTheCameraAndAReadyBridge() {
        val home = startApp()
        home.activity.findViewById<View>(R.id.scan_button).performClick()
        assertEquals(home.activity.getString(R.string.open_barcode_page_first), ShadowToast.getTextOfLatestToast())

        val page = startApp(BARCODE_PAGE)
        page.load()
        page.activity.findViewById<View>(R.id.scan_button).performClick()
        // The denial is delivered by hand, as though the user refused the camera request.
        page.activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(page.activity.getString(R.string.camera_permission_settings), ShadowToast.getTextOfLatestToast())

        val busy = openScanner("busy")
        assertEquals(busy.activity.getString(R.string.scanner_busy), ShadowToast.getTextOfLatestToast())
        assertFalse(busy.shown(R.id.scanner_panel))
    }

    @Test
    fun aLegacyPageIsAskedAgainBeforeOneSingleScanThatCloses() {
        val page = openScanner("legacy")
        // The status stays legacy throughout; each 400 ms idle makes the app ask again, and after
        // five rounds the panel opens.
        repeat(5) {
            assertFalse(page.shown(R.id.scanner_panel))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            page.answer()
        }
        assertTrue(page.shown(R.id.scanner_panel))
        page.hold(MILK)
        // A single submission closes the legacy scanner.
        page.hold(MILK)
        assertEquals(listOf(MILK), page.submitted)
        assertFalse(page.shown(R.id.scanner_panel))
    }

    @Test
    fun aBarcodeHeldBeforeTheCameraReachesThePageOnce() {
        val page = openScanner("legacy-ready")
        // Three frames of one value submit it once, because the gate holds until the value leaves
        // the frame.
        repeat(3) { page.hold(MILK) }
        assertEquals(listOf(MILK), page.submitted)
        assertEquals("스캔 1건", page.text(R.id.scanner_count))
        page.activity.findViewById<View>(R.id.scanner_torch_button).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, page.camera.parameters.flashMode)
        assertTrue(ShadowLog.getLogsForTag("OneRoundScanner").isEmpty())
    }

    @Test
    fun anUnknownLegacyBarcodeOffersTheProductLink() {
        val page = openScanner("legacy-ready")
        // The catalogue lacks this barcode, so submit answers missing and nothing is recorded as
        // submitted.
        page.hold("8800000000001")
        page.hold("8800000000001")
        assertTrue(page.submitted.isEmpty())
        assertTrue(page.shown(R.id.scanner_product_link_panel))
    }

    @Test
    fun hardwareScannerKeysGoWhereTheirRouteLeads() {
        val page = startApp(BARCODE_PAGE)
        page.load()
        // With no scanner open, a typed barcode is submitted straight to the page; a bare ENTER
        // gives the empty-barcode toast.
        page.type(MILK)
        assertEquals(listOf(MILK), page.submitted)
        page.type("")
        assertEquals(page.activity.getString(R.string.barcode_empty), ShadowToast.getTextOfLatestToast())

        val scanner = openScanner("legacy-ready")
        scanner.type(MILK)
        assertEquals("스캔 1건", scanner.text(R.id.scanner_count))
        val quantity = openScanner("quantity-ready")
        // On the quantity route a typed barcode asks for a preview, just as a camera scan does.
        quantity.type(MILK)
        assertTrue(quantity.shown(R.id.scanner_quantity_panel))
        assertTrue(ShadowLog.getLogsForTag("OneRoundScanner").any { it.msg.contains("event=preview_ack state=selecting:") })
    }
}
