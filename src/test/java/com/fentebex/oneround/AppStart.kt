package com.fentebex.oneround

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (see README): Robolectric creates OneRoundApplication and MainActivity as Android
 * does, from the launcher or from -Dlink=oneroundseller://open?url=.., with the shop page stand-in
 * in the WebView, and prints the page and the panels shown. -Dscan=<barcode> then opens the scanner
 * (-Dstatus: the page's scanner status) and holds the barcode before the camera for two frames;
 * -Dquantity=<1-10> adds that many; an unknown barcode follows the product link.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("link")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val page = ShopPage(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
        page.load()
        report(page, "${page.activity.application.javaClass.simpleName} started ${page.activity.javaClass.simpleName}")
        val barcode = System.getProperty("scan") ?: return
        page.status = System.getProperty("status") ?: page.status
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click(page, R.id.scan_button)
        report(page, "scan button")
        repeat(2) { page.hold(barcode) }
        report(page, "held $barcode for two frames")
        System.getProperty("quantity")?.let {
            click(page, R.id::class.java.getField("scanner_quantity_$it").getInt(null))
            report(page, "added $it")
        }
        if (page.activity.findViewById<View>(R.id.scanner_product_link_panel).isShown) {
            click(page, R.id.scanner_product_link_button)
            page.load()
            report(page, "product link")
        }
    }

    private fun click(page: ShopPage, id: Int) {
        page.activity.findViewById<View>(id).performClick()
        page.answer()
    }

    private fun report(page: ShopPage, step: String) {
        val panels = listOf(R.id.error_panel, R.id.scanner_panel, R.id.scanner_quantity_panel, R.id.scanner_product_link_panel)
            .filter { page.activity.findViewById<View>(it).isShown }
            .map { page.activity.resources.getResourceEntryName(it) }
        println("[$step] loaded ${page.webView.url}; panels shown: $panels")
        if (page.activity.findViewById<View>(R.id.scanner_panel).isShown) {
            println("  scanner: ${page.text(R.id.scanner_status)} ${page.text(R.id.scanner_count)}")
        }
        println("  shop page: submitted ${page.submitted}, cart ${page.cart}")
    }
}
