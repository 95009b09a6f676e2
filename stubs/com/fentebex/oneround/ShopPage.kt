package com.fentebex.oneround

import android.hardware.Camera
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.security.MessageDigest

/**
 * Stand-in for the shop site, which can't be had here (test scope): the page in MainActivity's
 * WebView under Robolectric. ShadowWebView keeps the last evaluated script and its callback;
 * answer() computes that call's answer from a catalogue and a cart in memory and, like the real
 * barcode page, calls OneRoundApp back. The camera is Robolectric's ShadowCamera: hold() hands it
 * an NV21 frame of a barcode that ZXing drew.
 */
class ShopPage(val activity: MainActivity) {
    class Product(val name: String, val maximumQuantity: Int = 0, val salesTarget: Int = 0)

    val catalogue = mutableMapOf(
        "8801234567893" to Product("유기농 우유 1L", maximumQuantity = 20, salesTarget = 6),
        "8809876543217" to Product("현미 식빵"),
    )
    val cart = mutableMapOf<String, Int>()
    val submitted = mutableListOf<String>()
    val registered = mutableListOf<String>()
    val commits = mutableListOf<String>()

    /** What OneRoundScanner.status() answers. */
    var status = "quantity-ready"

    /** Off line, the page takes no commit and answers with a transport failure. */
    var online = true
    /** The page links a product through its own form, rather than asking the app to navigate. */
    var linkForm = false
    var documentToken = ""
    private val acks = mutableMapOf<String, JSONObject>()
    private var answered: Any? = null

    val webView: WebView = activity.findViewById(R.id.web_view)
    private val shadow get() = shadowOf(webView)

    /** The camera that the app's scanner opened. */
    val camera get() = MainActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Camera

    /** The WebView finishes loading its URL, then the page answers what the app evaluated. */
    fun load(url: String? = null) {
        url?.let(webView::loadUrl)
        shadow.webViewClient.onPageStarted(webView, webView.url, null)
        shadow.webViewClient.onPageFinished(webView, webView.url)
        answer()
    }

    /** Answers the WebView's last evaluated call once, runs what the app posted, then answers its next call. */
    fun answer() {
        val script = shadow.lastEvaluatedJavascript
        if (script == null || script === answered) return idle()
        val callback = shadow.lastEvaluatedJavascriptCallback
        answered = script
        if (script.startsWith("window.OneRoundDocumentToken=")) {
            documentToken = JSONTokener(script.substringAfter('=')).nextValue() as String
            return idle()
        }
        val function = script.substringBefore('(')
        val args = JSONArray("[" + script.substringAfter('(').removeSuffix(")") + "]")
        val barcodePage = webView.url.orEmpty().substringBefore('?').endsWith("/order/barcode.php")
        val result: Any? = when {
            function == "OneRoundPush.register" -> "registered".also { registered += args.getString(0) }
            !barcodePage -> null
            function == "OneRoundScanner.status" -> status
            function == "OneRoundScanner.submit" -> submit(args.getString(0))
            function == "OneRoundScanner.preview" -> preview(args.getString(0), args.getString(1))
            function == "OneRoundScanner.previewState" -> "idle"
            function == "OneRoundScanner.commit" ->
                commit(args.getString(0), args.getString(1), args.getString(2), args.getInt(3))
            function == "OneRoundScanner.linkProduct" -> if (linkForm) "bridge:submitted" else "native_compat_navigate"
            else -> null
        }
        callback?.onReceiveValue(if (result is String) JSONObject.quote(result) else result?.toString() ?: "null")
        idle()
        answer()
    }

    /** The page posts an overlay message with the document token that the app gave it. */
    fun postOverlay(state: String) {
        appCall("postOverlayMessage", "overlay:$state|$documentToken")
        idle()
    }

    /** Holds a barcode before the camera for one preview frame. */
    fun hold(barcode: String) {
        val size = camera.parameters.previewSize
        val bars = MultiFormatWriter().encode(barcode, BarcodeFormat.CODE_128, size.width, size.height)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) {
            for (x in 0 until size.width) frame[y * size.width + x] = if (bars[x, y]) 0 else 255.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        answer()
    }

    private fun submit(barcode: String): JSONObject {
        val product = catalogue[barcode]
            ?: return JSONObject().put("status", "missing").put("serverVerified", true).put("available", JSONArray())
        submitted += barcode
        cart[barcode] = (cart[barcode] ?: 0) + 1
        return JSONObject().put("status", "success").put("serverVerified", true)
            .put("available", JSONArray().put(product.name))
    }

    private fun preview(previewId: String, barcode: String): String {
        val product = catalogue[barcode] ?: return "missing"
        val quantity = cart[barcode] ?: 0
        val token = selectionToken(barcode)
        appCall(
            "onQuantityPreview",
            JSONObject().put("previewId", previewId).put("barcode", barcode).put("name", product.name)
                .put("token", token).put("cartQuantity", quantity).put("minimumQuantity", 1)
                .put("maximumQuantity", product.maximumQuantity).put("salesTargetQuantity", product.salesTarget)
                .put("salesTargetAvailable", product.salesTarget > 0).put("available", false).toString()
        )
        return "accepted"
    }

    private fun commit(deliveryId: String, operation: String, token: String, quantity: Int): String {
        commits += deliveryId
        if (!online) return "offline"
        acks[deliveryId]?.let {
            appCall("onQuantityCommit", it.toString())
            return "duplicate"
        }
        val ack = JSONObject().put("deliveryId", deliveryId).put("operation", operation).put("serverVerified", true)
            .put("requestedQuantity", quantity)
        // The selection token names the product and the cart quantity that the preview showed.
        val barcode = catalogue.keys.firstOrNull { selectionToken(it) == token }
        val product = barcode?.let(catalogue::get)
        val before = cart[barcode] ?: 0
        when {
            product == null -> ack.put("status", "selection_changed")
            operation == "match_sales_2w" && product.salesTarget > 0 -> {
                cart[barcode] = product.salesTarget
                ack.put("status", "success").put("matchedTarget", product.salesTarget).put("before", before)
                    .put("after", product.salesTarget).put("changed", product.salesTarget - before)
            }
            operation == "add" && (product.maximumQuantity == 0 || before + quantity <= product.maximumQuantity) -> {
                cart[barcode] = before + quantity
                ack.put("status", "success").put("addedQuantity", quantity)
            }
            else -> ack.put("status", if (operation == "add") "maximum_reached" else "sales_target_unavailable")
        }
        acks[deliveryId] = ack.put("cartQuantity", cart[barcode] ?: 0)
        appCall("onQuantityCommit", ack.toString())
        return "accepted"
    }

    private fun selectionToken(barcode: String): String =
        MessageDigest.getInstance("SHA-256").digest("$barcode:${cart[barcode] ?: 0}".toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun appCall(method: String, argument: String) {
        val bridge = shadow.getJavascriptInterface("OneRoundApp")
        bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, argument)
    }

    private fun idle() = ShadowLooper.idleMainLooper()
}
