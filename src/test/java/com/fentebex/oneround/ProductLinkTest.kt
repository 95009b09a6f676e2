/*
 * Runs a scan of a barcode that is missing from the ShopPage catalogue and checks both ways the
 * app can follow the product link that it then offers. Without linkForm the page answers
 * linkProduct with native_compat_navigate and the app loads the barcode search URL itself. With
 * linkForm the page answers bridge:submitted, the scanner closes, and it may reopen only when the
 * barcode page follows directly.
 */
package com.fentebex.oneround

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductLinkTest {
    private val unknown = "8800000000001"

    /**
     * Two frames are held, as in every scan here; submit answers missing for this barcode, so the
     * link panel must show and tapping its button must close the scanner.
     */
    private fun scanUnknown(page: ShopPage) {
        repeat(2) { page.hold(unknown) }
        assertTrue(page.shown(R.id.scanner_product_link_panel))
        page.activity.findViewById<View>(R.id.scanner_product_link_button).performClick()
        page.answer()
        assertFalse(page.shown(R.id.scanner_panel))
    }

    @Test
    fun anUnknownBarcodeLeadsToTheProductLinkPage() {
        val page = openScanner("quantity-ready")
        scanUnknown(page)
        assertEquals(
            "$SHOP/order/barcode.php?store_id=7&channel=web&search_by_name=1&missing_barcode=$unknown#or_scan_form",
            page.webView.url
        )
    }

    @Test
    fun aLinkFormHandOffReopensTheScannerOnlyAfterExpectedPages() {
        val page = openScanner("legacy-ready")
        page.linkForm = true
        scanUnknown(page)
        page.load("$SHOP/order/cart_update.php")
        assertFalse(page.shown(R.id.scanner_panel))
        page.load("$SHOP$BARCODE_PAGE")
        assertTrue(page.shown(R.id.scanner_panel))
        scanUnknown(page)
        // A detour through another page between the hand-off and the barcode page leaves the
        // scanner closed.
        page.load("$SHOP/order/list.php")
        page.load("$SHOP$BARCODE_PAGE")
        assertFalse(page.shown(R.id.scanner_panel))
    }
}
