/*
 * Hosts the shop site in a WebView held to the trusted HTTPS host and runs a native barcode
 * scanner. The scanner calls the page's JavaScript through evaluateJavascript, and the page
 * answers through the OneRoundApp interface. Camera frames decoded with ZXing and hardware-scanner
 * keystrokes both lead to either a plain submit or a quantity flow: a preview request, a product
 * acknowledgement, a quantity commit and a commit acknowledgement. Bridge callbacks and timers
 * post their work to one main-looper handler, and delivery ids built from the scan session id and
 * a shared counter let stale answers be dropped. A commit in flight is also written to shared
 * preferences before it is sent, so the next quantity-mode session sends it again under the same
 * id.
 */
package com.fentebex.oneround

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fentebex.oneround.CameraQuantitySelectionState.Phase
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import org.json.JSONObject
import org.json.JSONTokener
import java.net.URI
import java.util.UUID

/**
 * The shop site in a WebView, with the native barcode scanner (camera and hardware keys) that
 * talks to the barcode page through its OneRoundScanner bridge and the OneRoundApp interface.
 */
class MainActivity : Activity() {
    /**
     * Every bridge callback, retry, timeout and success delay goes through this handler, so the
     * scanner state below is only changed on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Host taken from HOME_URL; isTrusted compares page hosts against it without regard to case.
     */
    private val trustedHost = Uri.parse(BuildConfig.HOME_URL).host.orEmpty()
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var pageProgress: View
    private lateinit var errorPanel: View
    private lateinit var errorMessage: TextView
    private lateinit var scannerPanel: View
    private lateinit var scannerStatus: TextView
    private lateinit var scannerCount: TextView
    private lateinit var retryButton: View
    private lateinit var linkPanel: View
    private lateinit var quantityPanel: View
    private lateinit var productName: TextView
    private lateinit var currentQuantity: TextView
    private lateinit var quantityButtons: List<Button>
    private lateinit var salesTargetButton: Button
    private lateinit var torchButton: Button

    private var pageLoading = false
    /**
     * Holds a fresh UUID after each page finishes and is cleared when a new page starts, so
     * overlay messages from an earlier document no longer match.
     */
    private var documentToken = ""
    /**
     * Fed only by postOverlayMessage, reset on each page start, and read by the pull-to-refresh
     * decision.
     */
    private var overlayState = WebOverlayState.UNKNOWN
    /**
     * Pending file-chooser request of the page; it must get exactly one answer, in
     * onActivityResult or when a newer request replaces it.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Id of the open scanner session, null while the scanner is closed; late answers compare it
     * with the id they captured, and it prefixes every delivery id.
     */
    private var scanId: String? = null
    private var scanMode = CameraBridgeLaunchMode.UNSUPPORTED
    /**
     * Start time for the elapsed bucket that diagnose reports; set when a preview starts or a
     * commit is replayed.
     */
    private var scanStartedAt = 0L
    private var scanCount = 0
    /**
     * One counter shared by preview, commit and target ids, so no two ids of a session repeat even
     * across kinds.
     */
    private var sequence = 0
    /**
     * True while launchScanner is still asking the page whether the scanner bridge is ready; it
     * blocks pull-to-refresh.
     */
    private var launchPending = false
    private var camera: Camera? = null
    private var previewSize: Camera.Size? = null
    private var torchOn = false
    /**
     * Barcode that the product-link panel acts on; linkProduct reads it when its button is
     * pressed.
     */
    private var linkBarcode = ""
    /**
     * URL that came with a preview acknowledgement; when set, productLinkUrl returns it instead of
     * building one.
     */
    private var offeredLinkUrl: String? = null
    /**
     * Set after the page accepts a product-link submission; onPageFinished then waits for the
     * expected page to reopen the scanner.
     */
    private var handoff = false
    private val gate = ContinuousBarcodeGate()
    private val reader = MultiFormatReader()
    private val selection = CameraQuantitySelectionState()
    private val previewGate = QuantityPreviewTransportGate()
    /**
     * Characters of one hardware-scanner burst, collected until ENTER.
     */
    private val hidBuffer = StringBuilder()
    /**
     * Route chosen at the first key of a burst and kept until ENTER, so a burst is never split
     * between two destinations.
     */
    private var hidRoute = HidCaptureRoute.NONE
    /**
     * Session the burst started in; canDeliver gets it with the current scanId to reject a burst
     * that spans a close or reopen.
     */
    private var hidSessionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Oneround)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web_view)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        pageProgress = findViewById(R.id.page_progress)
        errorPanel = findViewById(R.id.error_panel)
        errorMessage = findViewById(R.id.error_message)
        scannerPanel = findViewById(R.id.scanner_panel)
        scannerStatus = findViewById(R.id.scanner_status)
        scannerCount = findViewById(R.id.scanner_count)
        retryButton = findViewById(R.id.scanner_retry_button)
        linkPanel = findViewById(R.id.scanner_product_link_panel)
        quantityPanel = findViewById(R.id.scanner_quantity_panel)
        productName = findViewById(R.id.scanner_product_name)
        currentQuantity = findViewById(R.id.scanner_current_quantity)
        salesTargetButton = findViewById(R.id.scanner_sales_target_button)
        torchButton = findViewById(R.id.scanner_torch_button)
        quantityButtons = listOf(
            R.id.scanner_quantity_1, R.id.scanner_quantity_2, R.id.scanner_quantity_3,
            R.id.scanner_quantity_4, R.id.scanner_quantity_5, R.id.scanner_quantity_6,
            R.id.scanner_quantity_7, R.id.scanner_quantity_8, R.id.scanner_quantity_9,
            R.id.scanner_quantity_10
        ).map { findViewById(it) }
        // Button at index 0 commits 1, index 9 commits 10, matching the canAdd check in
        // showQuantityPanel.
        quantityButtons.forEachIndexed { index, button -> button.setOnClickListener { commitQuantity(index + 1) } }
        salesTargetButton.setOnClickListener { matchSalesTarget() }
        // Rescanning is only honoured when the selection state agrees to cancel; the camera gate
        // is then released for the next code.
        findViewById<View>(R.id.scanner_rescan_button).setOnClickListener { if (selection.cancelSelection()) scanReady() }
        // Only an uncertain commit or target commit can be resumed, and it is resent under its old
        // delivery id.
        retryButton.setOnClickListener { if (selection.resumeUncertainCommit() || selection.resumeUncertainTargetCommit()) sendCommit() }
        findViewById<View>(R.id.scanner_product_link_button).setOnClickListener { linkProduct() }
        findViewById<View>(R.id.scanner_close_button).setOnClickListener { confirmCloseScanner() }
        torchButton.setOnClickListener { toggleTorch() }
        findViewById<View>(R.id.scan_button).setOnClickListener { onScanButton() }
        findViewById<View>(R.id.retry_button).setOnClickListener {
            errorPanel.visibility = View.GONE
            webView.reload()
        }
        val bottomPanel = findViewById<View>(R.id.scanner_bottom_panel)
        val reticle = findViewById<BarcodeScanOverlayView>(R.id.scanner_reticle)
        bottomPanel.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> reticle.setBottomOverlayHeight(view.height) }
        // The preview starts only once both the camera is open and the surface exists; losing the
        // surface stops the preview, but the camera stays held until closeScanner.
        findViewById<SurfaceView>(R.id.scanner_preview).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                camera?.run { setPreviewDisplay(holder); startPreview() }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                camera?.stopPreview()
            }
        })
        // The spinner is cleared at once because page progress is shown by pageProgress; reload
        // happens only when the refresh policy allows it.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = false
            if (isRefreshAllowed()) webView.reload()
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Appends a token and the app's version name, joined by a slash, to the WebView's default
        // user agent.
        webView.settings.userAgentString =
            "${webView.settings.userAgentString} ${BuildConfig.USER_AGENT_TOKEN}/${BuildConfig.VERSION_NAME}"
        // Exposes PageBridge to page scripts under the name OneRoundApp; its methods are the
        // page's only way back into the app.
        webView.addJavascriptInterface(PageBridge(), "OneRoundApp")
        webView.webViewClient = ShopClient()
        webView.webChromeClient = ShopChromeClient()

        // Notification permission exists as a runtime permission only from API 33; its result is
        // not acted on in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        // A valid deep link opens directly; anything else, including no data, starts at HOME_URL.
        webView.loadUrl(linkedUrl(intent) ?: BuildConfig.HOME_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A deep link arriving while the activity is running replaces the current page; invalid
        // links are ignored.
        linkedUrl(intent)?.let(webView::loadUrl)
    }

    /** The trusted page that an oneroundseller://open?url=.. intent asks for, resolved against HOME_URL. */
    private fun linkedUrl(intent: Intent?): String? {
        // Only the given scheme with host "open" and a url query parameter count; any other intent
        // yields null.
        val data = intent?.data ?: return null
        if (data.scheme != BuildConfig.DEEP_LINK_SCHEME || data.host != "open") return null
        val url = data.getQueryParameter("url") ?: return null
        // Relative urls are resolved against HOME_URL, so "/order/list.php" lands on the home
        // host; a malformed url throws and gives null, and a result on another host or without
        // https is dropped.
        return runCatching { URI(BuildConfig.HOME_URL).resolve(url).toString() }.getOrNull()?.takeIf(::isTrusted)
    }

    /**
     * A null url is parsed as an empty string and so fails the https check.
     */
    private fun isTrusted(url: String?): Boolean {
        val uri = Uri.parse(url.orEmpty())
        return uri.scheme == "https" && uri.host.equals(trustedHost, ignoreCase = true)
    }

    /**
     * Only the two barcode.php paths on the trusted host count; the scan button and the scanner
     * launch depend on this.
     */
    private fun isBarcodePage(url: String?): Boolean =
        isTrusted(url) && Uri.parse(url).path in setOf("/order/barcode.php", "/gnuboard/order/barcode.php")

    @Deprecated("Back is handled here for every Android version the app supports.")
    override fun onBackPressed() {
        // Back first steps into trusted history, then exits at a policy boundary, and otherwise
        // returns to HOME_URL instead of leaving the app.
        val history = webView.copyBackForwardList()
        val current = webView.url.orEmpty()
        when {
            // The entry one step back is checked before going back, so history that the policy
            // rejects is skipped.
            webView.canGoBack() &&
                AppWebNavigationPolicy.canNavigateBackTo(history.getItemAtIndex(history.currentIndex - 1).url, trustedHost) ->
                webView.goBack()
            AppWebNavigationPolicy.isExitBoundary(current, trustedHost) -> finish()
            else -> webView.loadUrl(BuildConfig.HOME_URL)
        }
    }

    /**
     * Refresh waits for a trusted page, no load in progress, no open scanner or pending launch, no
     * stored commit, no error panel, no open file chooser, and whatever the overlay state allows.
     */
    private fun isRefreshAllowed(): Boolean = PullToRefreshPolicy.isAllowed(
        isTrusted(webView.url),
        pageLoading,
        scannerPanel.visibility == View.VISIBLE,
        launchPending,
        pendingCommit() != null,
        errorPanel.visibility == View.VISIBLE,
        fileChooserCallback != null,
        overlayState
    )

    private fun showError(message: String) {
        errorMessage.text = message
        errorPanel.visibility = View.VISIBLE
    }

    private fun openExternal(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            toast(R.string.external_app_error)
        }
    }

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /** Evaluates one bridge call on the page, its arguments JSON-quoted; the answer is its value. */
    private fun callPage(function: String, vararg args: Any, answer: (Any?) -> Unit = {}) {
        // Strings are JSON-quoted and other values use toString, so callPage("f", "a\"b", 3)
        // evaluates f("a\"b",3).
        val arguments = args.joinToString(",") { if (it is String) JSONObject.quote(it) else it.toString() }
        // The result arrives as JSON text: a quoted string becomes a Kotlin String, an object a
        // JSONObject, and "null" or unparsable text reaches answer as null.
        webView.evaluateJavascript("$function($arguments)") { raw ->
            answer(runCatching { JSONTokener(raw).nextValue() }.getOrNull()?.takeIf { it != JSONObject.NULL })
        }
    }

    /**
     * An installation id left pending by the messaging service is offered to the page after each
     * trusted page load until the page confirms it.
     */
    private fun registerPendingPush() {
        val prefs = getSharedPreferences(OneRoundMessagingService.PUSH_PREFERENCES, MODE_PRIVATE)
        val installationId = prefs.getString(OneRoundMessagingService.PREF_PENDING_INSTALLATION_ID, null) ?: return
        // Only the exact answer "registered" moves the id from pending to registered with a
        // timestamp; any other answer leaves it pending for the next trusted page.
        callPage("OneRoundPush.register", installationId) { answer ->
            if (answer != "registered") return@callPage
            prefs.edit()
                .putString(OneRoundMessagingService.PREF_REGISTERED_INSTALLATION_ID, installationId)
                .putLong(OneRoundMessagingService.PREF_REGISTERED_AT, System.currentTimeMillis())
                .remove(OneRoundMessagingService.PREF_PENDING_INSTALLATION_ID)
                .apply()
        }
    }

    private inner class ShopClient : WebViewClient() {
        /**
         * Returning false keeps the load in the WebView; every other url, including trusted links
         * the policy marks as the service website, opens outside the app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (isTrusted(url) && !AppWebNavigationPolicy.isExplicitServiceWebsiteLink(url, trustedHost)) return false
            openExternal(url)
            return true
        }

        /**
         * A new load resets the overlay state and token, so neither refresh rules nor overlay
         * messages carry over from the previous document.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
            pageLoading = true
            pageProgress.visibility = View.VISIBLE
            overlayState = WebOverlayState.UNKNOWN
            documentToken = ""
        }

        /**
         * After each load the page gets a new document token, any pending push id is registered,
         * and a product-link handoff may reopen the scanner.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            pageLoading = false
            pageProgress.visibility = View.GONE
            val page = url.orEmpty()
            // The history reset happens before the new token, so back navigation cannot return
            // past the pages the policy resets at.
            if (AppWebNavigationPolicy.shouldResetHistory(page, trustedHost)) view.clearHistory()
            // The same token is handed to the page and kept here; postOverlayMessage accepts only
            // messages carrying it.
            documentToken = UUID.randomUUID().toString()
            view.evaluateJavascript("window.OneRoundDocumentToken=${JSONObject.quote(documentToken)}", null)
            if (isTrusted(page)) registerPendingPush()
            val expected = ProductLinkHandoffNavigationPolicy.isExpected(page, trustedHost)
            // Handoff ends on the first page that is not expected, with no scanner, or on an
            // expected barcode page, where the scanner is relaunched; an expected page that is not
            // the barcode page keeps waiting.
            if (handoff && (!expected || isBarcodePage(page))) {
                handoff = false
                if (expected) launchScanner(0)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failures of images or other subresources are ignored; only the main document shows
            // the error panel.
            if (!request.isForMainFrame) return
            val detail = error.description?.toString().orEmpty()
            showError(if (detail.isBlank()) getString(R.string.web_error_default) else getString(R.string.web_error_detail, detail))
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Cancelling stops the load; the page is never shown over a certificate error.
            handler.cancel()
            showError(getString(R.string.ssl_error_detail))
        }
    }

    private inner class ShopChromeClient : WebChromeClient() {
        /**
         * Only one chooser request is held; a newer one replaces the older, which is first
         * answered with null so it is settled.
         */
        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = callback
            return try {
                // When no app can handle the chooser, the callback is dropped and false tells the
                // WebView the request was not handled.
                startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER)
                true
            } catch (_: ActivityNotFoundException) {
                fileChooserCallback = null
                toast(R.string.file_chooser_error)
                false
            }
        }
    }

    @Deprecated("The file chooser's result comes back here.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_FILE_CHOOSER) return
        fileChooserCallback?.onReceiveValue(data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) })
        fileChooserCallback = null
    }

    /** The page's calls back into the app; each posts its work to the main thread. */
    inner class PageBridge {
        /**
         * Called from page script off the main thread; malformed JSON is ignored, and valid
         * previews go to acceptPreview on the main thread.
         */
        @JavascriptInterface
        fun onQuantityPreview(json: String) {
            handler.post { runCatching { JSONObject(json) }.getOrNull()?.let(::acceptPreview) }
        }

        @JavascriptInterface
        fun onQuantityCommit(json: String) {
            handler.post { runCatching { JSONObject(json) }.getOrNull()?.let(::acceptCommitAck) }
        }

        /**
         * The message is checked against the page currently shown, and the overlay state changes
         * only when its token matches the current document's.
         */
        @JavascriptInterface
        fun postOverlayMessage(payload: String) {
            handler.post {
                val page = Uri.parse(webView.url.orEmpty())
                val message = WebOverlayMessagePolicy.resolve(payload, page.scheme, page.host, page.port, true, trustedHost)
                if (message != null && message.documentToken == documentToken) overlayState = message.state
            }
        }
    }

    /**
     * The scanner opens only from a barcode page, and only once camera permission is granted.
     */
    private fun onScanButton() {
        if (!isBarcodePage(webView.url)) return toast(R.string.open_barcode_page_first)
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchScanner(0)
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    /**
     * Only the camera request is handled here; notification and file-chooser results take other
     * paths.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        when {
            // An empty result array, as when the request is interrupted, is not taken as granted.
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED -> launchScanner(0)
            // When the rationale is not to be shown, asking again will not bring the dialog back,
            // so the user is sent to settings instead.
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> toast(R.string.camera_permission_required)
            else -> toast(R.string.camera_permission_settings)
        }
    }

    /**
     * Asks the page for its scanner status; attempt counts from 0 and retries are spaced
     * RETRY_DELAY_MS apart, within READINESS_ATTEMPTS, as the readiness policy decides.
     */
    private fun launchScanner(attempt: Int) {
        launchPending = true
        callPage("OneRoundScanner.status") { answer ->
            val status = answer as? String ?: ""
            // While retrying, launchPending stays true, so pull-to-refresh cannot reload the page
            // between attempts.
            if (CameraBridgeReadinessPolicy.shouldRetry(status, true, isBarcodePage(webView.url), attempt, READINESS_ATTEMPTS)) {
                handler.postDelayed({ launchScanner(attempt + 1) }, RETRY_DELAY_MS)
                return@callPage
            }
            // The launch mode comes from the final status; busy and unsupported modes only show a
            // toast.
            launchPending = false
            when (val mode = CameraBridgeLaunchPolicy.resolve(status)) {
                CameraBridgeLaunchMode.BUSY -> toast(R.string.scanner_busy)
                CameraBridgeLaunchMode.UNSUPPORTED -> toast(R.string.camera_scan_error)
                else -> openScanner(mode)
            }
        }
    }

    /**
     * Each opening starts a new session id and clears count, gate, selection and preview
     * transport, so no answer from an earlier session can match.
     */
    private fun openScanner(mode: CameraBridgeLaunchMode) {
        scanId = UUID.randomUUID().toString()
        scanMode = mode
        scanCount = 0
        gate.reset()
        selection.reset()
        previewGate.reset()
        scannerPanel.visibility = View.VISIBLE
        scannerCount.text = getString(R.string.scanner_count, scanCount)
        // Camera.open() opens the first back-facing camera; if it fails, the panel still opens
        // with an error status and no frames arrive.
        camera = runCatching { Camera.open() }.getOrNull()
        previewSize = camera?.parameters?.previewSize
        // Every preview frame goes to onFrame until closeScanner removes the callback.
        camera?.setPreviewCallback { data, _ -> onFrame(data) }
        scannerStatus.setText(if (camera == null) R.string.scanner_camera_error else R.string.scanner_guide)
        // Only the quantity mode replays a stored commit; legacy modes leave it in storage.
        if (mode == CameraBridgeLaunchMode.QUANTITY_V2) replayPendingCommit()
    }

    /**
     * Closing asks for confirmation only while a commit is in flight or its outcome is uncertain;
     * other phases close at once.
     */
    private fun confirmCloseScanner() {
        if (selection.phase !in setOf(Phase.COMMITTING, Phase.TARGET_COMMITTING, Phase.UNCERTAIN, Phase.TARGET_UNCERTAIN)) {
            return closeScanner()
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.scanner_unresolved_title)
            .setMessage(R.string.scanner_unresolved_message)
            .setPositiveButton(R.string.scanner_unresolved_confirm) { _, _ -> closeScanner() }
            .setNegativeButton(R.string.scanner_unresolved_cancel, null)
            .show()
    }

    /**
     * The stored pending commit is not cleared here, so an unresolved commit can still be replayed
     * in the next quantity session.
     */
    private fun closeScanner() {
        camera?.run {
            // The frame callback is removed before stopping and releasing, so onFrame gets no
            // frames from a released camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        previewSize = null
        torchOn = false
        torchButton.setText(R.string.scanner_torch_on)
        // Clearing the session makes late submit answers and commit acknowledgements fail their
        // session checks.
        scanId = null
        selection.reset()
        previewGate.reset()
        gate.reset()
        listOf(scannerPanel, quantityPanel, linkPanel, retryButton).forEach { it.visibility = View.GONE }
    }

    /**
     * Flips between torch and off through the camera parameters; if setting them throws, torchOn
     * and the label stay unchanged.
     */
    private fun toggleTorch() {
        val camera = camera ?: return
        runCatching {
            camera.parameters = camera.parameters.apply {
                flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_OFF else Camera.Parameters.FLASH_MODE_TORCH
            }
            torchOn = !torchOn
            torchButton.setText(if (torchOn) R.string.scanner_torch_off else R.string.scanner_torch_on)
        }
    }

    /**
     * Decodes one frame and passes any text through the gate, which limits how often a value is
     * delivered; delivery goes to the quantity flow or the legacy submit by scan mode.
     */
    private fun onFrame(data: ByteArray) {
        val size = previewSize ?: return
        val values = try {
            // The luminance source covers the whole preview frame, read from the first
            // width×height bytes of the YUV data.
            val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
            listOf(reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text)
        } catch (_: ReaderException) {
            emptyList()
        } finally {
            // The reader keeps state between decodeWithState calls, so it is reset after every
            // frame whether decoding worked or not.
            reader.reset()
        }
        // A null from the gate means nothing to deliver for this frame.
        val value = gate.onFrame(values, SystemClock.elapsedRealtime()) ?: return
        if (scanMode == CameraBridgeLaunchMode.QUANTITY_V2) startQuantityPreview(value) else submitLegacy(value)
    }

    /** Lets the camera deliver the next value and shows the scanner ready for it. */
    private fun scanReady() {
        // Releases the gate, which holds back further values until the current one is settled.
        gate.markSubmissionComplete()
        quantityPanel.visibility = View.GONE
        linkPanel.visibility = View.GONE
        retryButton.visibility = View.GONE
        scannerStatus.setText(R.string.scanner_guide)
    }

    /**
     * Reports the event under the session id with the state and an elapsed-time bucket measured
     * from scanStartedAt.
     */
    private fun diagnose(event: String, state: String) =
        ScanDiagnostics.event(scanId.orEmpty(), event, "$state:${ScanElapsedBucket.from(scanStartedAt, SystemClock.elapsedRealtime())}")

    /**
     * Plain submit for legacy modes: the page decides, and its answer updates the count, offers a
     * product link, or shows an error.
     */
    private fun submitLegacy(value: String) {
        // The session is captured so that an answer arriving after close or reopen is ignored.
        val session = scanId
        callPage("OneRoundScanner.submit", value) { answer ->
            if (scanId != session) return@callPage
            // A missing or non-object answer becomes an empty object, so status is empty and the
            // outcome is the error text unless the link policy says otherwise.
            val result = answer as? JSONObject ?: JSONObject()
            val status = result.optString("status")
            gate.markSubmissionComplete()
            val offerLink = LegacyProductLinkOfferPolicy.shouldResolve(
                status,
                result.optBoolean("serverVerified"),
                (result.optJSONArray("available")?.length() ?: 0) > 0,
                result.optString("action").isNotEmpty(),
                result.optString("url").isNotEmpty()
            )
            when {
                status == "success" -> {
                    scanCount += 1
                    scannerCount.text = getString(R.string.scanner_count, scanCount)
                    scannerStatus.setText(R.string.scanner_success)
                }
                offerLink -> showProductLink(value, null)
                else -> scannerStatus.setText(R.string.scanner_error)
            }
            // A single-shot session closes after its one answer unless the product-link panel is
            // offered, which needs the scanner open.
            if (scanMode == CameraBridgeLaunchMode.LEGACY_SINGLE && !offerLink) closeScanner()
        }
    }

    /**
     * Keeps the barcode and any offered url for linkProduct, and shows the link panel beside
     * whatever else is visible.
     */
    private fun showProductLink(value: String, url: String?) {
        linkBarcode = value
        offeredLinkUrl = url
        linkPanel.visibility = View.VISIBLE
    }

    /**
     * Starts the quantity flow for a value; each attempt gets a new preview id such as "s:p5" when
     * scanId is "s" and sequence was 4.
     */
    private fun startQuantityPreview(value: String) {
        // While a commit is stored as pending, new values are refused so that commit is never
        // mixed with another product.
        if (PendingQuantityCommitPolicy.blocksNewInput(pendingCommit() != null)) return
        val id = "$scanId:p${++sequence}"
        // If the selection or the transport gate refuses the id, the camera gate is released at
        // once so scanning can go on.
        if (!selection.startPreview(value, id) || !previewGate.start(id)) return gate.markSubmissionComplete()
        scanStartedAt = SystemClock.elapsedRealtime()
        scannerStatus.setText(R.string.scanner_previewing)
        diagnose("preview", "start")
        sendPreview(id, value)
    }

    /** One bridge call for a preview, through the transport gate; unanswered too long, it expires. */
    private fun previewCall(id: String, function: String, vararg args: Any, answer: (String) -> Unit) {
        // No token means the gate allows no call for this id, and nothing is sent.
        val token = previewGate.beginCall(id) ?: return
        // After CALL_TIMEOUT_MS, if this call is still unanswered the preview fails; a call
        // already answered makes expireCall return false.
        handler.postDelayed({ if (previewGate.expireCall(id, token)) failPreview(id) }, CALL_TIMEOUT_MS)
        // An answer counts only while its token is current, so an answer after the timeout is
        // dropped; non-string answers become an empty string.
        callPage(function, *args) { if (previewGate.completeCall(id, token)) answer(it as? String ?: "") }
    }

    /**
     * Runs work RETRY_DELAY_MS later for this preview, but only if the gate still honours the
     * reserved token when the delay ends.
     */
    private fun schedulePreview(id: String, work: () -> Unit) {
        val token = previewGate.reserveSchedule(id) ?: return
        handler.postDelayed({ if (previewGate.consumeSchedule(id, token)) work() }, RETRY_DELAY_MS)
    }

    /**
     * The page's answer to the preview request chooses polling, resending under the same id, the
     * product-link panel for a missing product, or failure.
     */
    private fun sendPreview(id: String, value: String): Unit = previewCall(id, "OneRoundScanner.preview", id, value) { result ->
        when (QuantityPreviewDispatchPolicy.resolve(result)) {
            QuantityPreviewDispatchAction.POLL_ACK -> schedulePreview(id) { pollPreview(id, value) }
            QuantityPreviewDispatchAction.RETRY_SAME_ID -> schedulePreview(id) { sendPreview(id, value) }
            QuantityPreviewDispatchAction.DEFINITIVE_MISSING -> if (selection.requireProductLink(id)) showProductLink(value, null)
            QuantityPreviewDispatchAction.FAIL -> failPreview(id)
        }
    }

    /**
     * Polls the page for the preview's state until an acknowledgement arrives through
     * onQuantityPreview or a call times out.
     */
    private fun pollPreview(id: String, value: String): Unit = previewCall(id, "OneRoundScanner.previewState", id) { state ->
        when (QuantityPreviewPollPolicy.resolve(state)) {
            QuantityPreviewPollAction.POLL_ACK -> schedulePreview(id) { pollPreview(id, value) }
            QuantityPreviewPollAction.REPLAY_SAME_ID -> schedulePreview(id) { sendPreview(id, value) }
            QuantityPreviewPollAction.RETRY_BRIDGE -> schedulePreview(id) { pollPreview(id, value) }
        }
    }

    /**
     * Ignored unless the selection still holds this preview id; otherwise the transport is reset
     * and the scanner returns to ready with the error text.
     */
    private fun failPreview(id: String) {
        if (!selection.failPreview(id)) return
        previewGate.reset()
        scanReady()
        scannerStatus.setText(R.string.scanner_error)
    }

    /**
     * Acknowledgement from the page; selection.acceptPreview decides whether it belongs to the
     * current preview. Missing cartQuantity becomes -1 and missing minimumQuantity becomes 1.
     */
    private fun acceptPreview(preview: JSONObject) {
        val id = preview.optString("previewId")
        val accepted = selection.acceptPreview(
            id,
            preview.optString("barcode"),
            preview.optString("name"),
            preview.optString("token"),
            preview.optInt("cartQuantity", -1),
            preview.optInt("minimumQuantity", 1),
            preview.optInt("maximumQuantity"),
            preview.optInt("salesTargetQuantity"),
            preview.optBoolean("salesTargetAvailable")
        )
        // A rejected acknowledgement, such as one for an old preview id, changes nothing on
        // screen.
        if (!accepted) return
        previewGate.invalidate(id)
        diagnose("preview_ack", "selecting")
        val url = preview.optString("url")
        // The link is offered next to the quantity panel only when the policy accepts
        // availability, action and a url that isProductLinkAllowed passes.
        if (ProductLinkOfferPolicy.canOffer(preview.optBoolean("available"), preview.optString("action"), isProductLinkAllowed(url, selection.barcode))) {
            showProductLink(selection.barcode, url)
        }
        showQuantityPanel()
        scannerStatus.setText(R.string.scanner_quantity_prompt)
    }

    /**
     * Shows the selected product and enables each of the 1..10 buttons only when canAdd allows
     * that amount.
     */
    private fun showQuantityPanel() {
        quantityPanel.visibility = View.VISIBLE
        productName.text = selection.productName
        currentQuantity.text = getString(R.string.scanner_current_cart_quantity, selection.cartQuantity)
        quantityButtons.forEachIndexed { index, button -> button.isEnabled = selection.canAdd(index + 1) }
        salesTargetButton.isEnabled = selection.canMatchSalesTarget()
        salesTargetButton.text = getString(R.string.scanner_sales_target_available, selection.salesTargetQuantity)
    }

    /**
     * Builds a commit id like "s:c6" and stores the pending commit before sending, so an
     * interruption right after the send still leaves a record to replay.
     */
    private fun commitQuantity(quantity: Int) {
        val id = "$scanId:c${++sequence}"
        if (!selection.startCommit(quantity, id)) return
        storePendingCommit(PendingQuantityOperation.ADD)
        scannerStatus.setText(R.string.scanner_quantity_adding)
        sendCommit()
    }

    /**
     * Same path as commitQuantity for matching the sales target, with ids ending ":t" and the
     * target operation.
     */
    private fun matchSalesTarget() {
        val id = "$scanId:t${++sequence}"
        if (!selection.startTargetCommit(id)) return
        storePendingCommit(PendingQuantityOperation.MATCH_SALES_2W)
        scannerStatus.setText(R.string.scanner_sales_target_matching)
        sendCommit()
    }

    /** Sends the commit in flight, again under the same delivery id on every retry. */
    private fun sendCommit() {
        // Only the two committing phases send; in any other phase the call does nothing, which
        // also stops a scheduled retry after the state has moved on.
        val target = selection.phase == Phase.TARGET_COMMITTING
        if (!target && selection.phase != Phase.COMMITTING) return
        val id = if (target) selection.targetCommitId else selection.commitId
        val operation = if (target) PendingQuantityOperation.MATCH_SALES_2W else PendingQuantityOperation.ADD
        retryButton.visibility = View.GONE
        diagnose("commit", operation.wireValue)
        // The target operation sends quantity 0; the outcome arrives through onQuantityCommit, so
        // POLL_ACK does nothing here.
        callPage("OneRoundScanner.commit", id, operation.wireValue, selection.selectionToken, if (target) 0 else selection.requestedQuantity) { answer ->
            when (QuantityCommitTransportPolicy.resolve(answer as? String ?: "")) {
                QuantityCommitTransportAction.POLL_ACK -> Unit
                // A retry is scheduled only while this id is still the current commit or target
                // commit id, so a rescan or close in between cancels it.
                QuantityCommitTransportAction.RETRY_SAME_ID -> handler.postDelayed({
                    if (id == selection.commitId || id == selection.targetCommitId) sendCommit()
                }, RETRY_DELAY_MS)
                QuantityCommitTransportAction.MARK_UNCERTAIN -> markUncertain(id)
            }
        }
    }

    /**
     * Only a commit that the selection accepts as uncertain shows the retry button; the same id is
     * resent when it is pressed.
     */
    private fun markUncertain(id: String) {
        if (!selection.markCommitUncertain(id) && !selection.markTargetCommitUncertain(id)) return
        diagnose("uncertain", selection.phase.name)
        scannerStatus.setText(R.string.scanner_quantity_uncertain)
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Commit acknowledgement from the page; it must belong to the open session, parse as a commit
     * or target id of it, and equal the id now in flight, or it is ignored.
     */
    private fun acceptCommitAck(ack: JSONObject) {
        val session = scanId ?: return
        val deliveryId = ack.optString("deliveryId")
        // The id's kind decides which ack policy and which envelope check apply to it.
        val target = NativeDeliveryIdPolicy.targetSequence(session, deliveryId) != null
        if (!target && NativeDeliveryIdPolicy.commitSequence(session, deliveryId) == null) return
        if (deliveryId != (if (target) selection.targetCommitId else selection.commitId)) return
        val status = ack.optString("status")
        val verified = ack.optBoolean("serverVerified")
        val requested = ack.optInt("requestedQuantity", -1)
        val cart = ack.optInt("cartQuantity", -1)
        diagnose("ack", status)
        val action = if (target) SalesTargetCommitAckPolicy.resolve(status, verified) else QuantityCommitAckPolicy.resolve(status, verified)
        when (action) {
            QuantityCommitAckAction.SUCCESS -> {
                val matched = ack.optInt("matchedTarget")
                val before = ack.optInt("before", -1)
                val after = ack.optInt("after", -1)
                val changed = ack.optInt("changed")
                val accepted = if (target) {
                    SalesTargetCommitEnvelopePolicy.matches(ack.optString("operation"), requested, matched, before, after, changed, cart) &&
                        selection.acceptTargetCommit(deliveryId, matched, before, after, changed, cart)
                } else {
                    QuantityCommitEnvelopePolicy.requestedQuantityMatches(selection.requestedQuantity, requested) &&
                        selection.acceptCommit(deliveryId, requested, ack.optInt("addedQuantity"), cart)
                }
                // A success whose envelope or state check fails is treated as uncertain rather
                // than applied.
                if (accepted) finishCommit(target) else markUncertain(deliveryId)
            }
            // The page asks for a resend; sendCommit reuses the same delivery id.
            QuantityCommitAckAction.RETRY_SAME_ID -> sendCommit()
            // A definitive failure drops the stored commit and returns to scanning with the error
            // text, but only if the selection held this id.
            QuantityCommitAckAction.DEFINITIVE_FAILURE -> if (selection.failCommit(deliveryId) || selection.failTargetCommit(deliveryId)) {
                clearPendingCommit()
                scanReady()
                scannerStatus.setText(R.string.scanner_error)
            }
            QuantityCommitAckAction.UNCERTAIN -> markUncertain(deliveryId)
        }
    }

    /**
     * Drops the stored commit, refreshes the panel from the updated selection and shows the
     * result; after SUCCESS_DELAY_MS (1.2 s) the scanner is ready again if the selection confirms.
     */
    private fun finishCommit(target: Boolean) {
        clearPendingCommit()
        showQuantityPanel()
        scannerStatus.text = if (target) {
            getString(R.string.scanner_sales_target_matched, selection.salesTargetQuantity)
        } else {
            getString(R.string.scanner_quantity_added, selection.addedQuantity)
        }
        handler.postDelayed({ if (selection.finishSuccess()) scanReady() }, SUCCESS_DELAY_MS)
    }

    private fun commitPreferences() = getSharedPreferences(COMMIT_PREFERENCES, MODE_PRIVATE)

    /**
     * Null means no commit is awaiting an answer; refresh and new input both check this.
     */
    private fun pendingCommit(): String? = commitPreferences().getString(PREF_PENDING_COMMIT, null)

    private fun clearPendingCommit() = commitPreferences().edit().remove(PREF_PENDING_COMMIT).apply()

    /** Keeps the commit in flight, so that a restart sends it again under the same delivery id. */
    private fun storePendingCommit(operation: PendingQuantityOperation) {
        // Keeps everything needed to rebuild the selection and resend: session, operation,
        // delivery id, product, token, quantities and the time it was written.
        val pending = JSONObject()
            .put("scanId", scanId)
            .put("operation", operation.wireValue)
            .put("deliveryId", if (operation == PendingQuantityOperation.ADD) selection.commitId else selection.targetCommitId)
            .put("barcode", selection.barcode)
            .put("name", selection.productName)
            .put("token", selection.selectionToken)
            .put("cartQuantity", selection.cartQuantity)
            .put("salesTargetQuantity", selection.salesTargetQuantity)
            .put("quantity", selection.requestedQuantity)
            .put("createdAt", System.currentTimeMillis())
        commitPreferences().edit().putString(PREF_PENDING_COMMIT, pending.toString()).apply()
    }

    /**
     * Runs when a quantity session opens; a stored commit becomes the session's commit again and
     * is resent before any new scan is accepted.
     */
    private fun replayPendingCommit() {
        val raw = pendingCommit() ?: return
        // Unparsable JSON, an unknown operation or an entry too old for PENDING_TTL_MS (ten
        // minutes) is dropped; a missing createdAt counts as 0.
        val pending = runCatching { JSONObject(raw) }.getOrNull()
        val operation = pending?.let { PendingQuantityOperation.fromWire(it.optString("operation")) }
        val createdAt = pending?.optLong("createdAt") ?: 0L
        if (pending == null || operation == null ||
            !PendingQuantityCommitPolicy.canReplay(true, createdAt, System.currentTimeMillis(), PENDING_TTL_MS)
        ) {
            return dropPendingCommit()
        }
        val session = pending.optString("scanId")
        // The stored session id replaces the new one, so acknowledgements for the stored delivery
        // id pass the session check in acceptCommitAck.
        scanId = session
        val barcode = pending.optString("barcode")
        val name = pending.optString("name")
        val token = pending.optString("token")
        val cart = pending.optInt("cartQuantity", -1)
        val deliveryId = pending.optString("deliveryId")
        val restored = when (operation) {
            PendingQuantityOperation.ADD ->
                selection.restorePendingCommit(barcode, name, token, cart, deliveryId, pending.optInt("quantity"))
            PendingQuantityOperation.MATCH_SALES_2W ->
                selection.restorePendingTargetCommit(barcode, name, token, cart, pending.optInt("salesTargetQuantity"), deliveryId)
        }
        // If the selection cannot be rebuilt from the stored fields, the entry is dropped as well.
        if (!restored) return dropPendingCommit()
        // New delivery ids of this session continue after the replayed one.
        sequence = maxOf(sequence, NativeDeliveryIdPolicy.commitSequence(session, deliveryId) ?: NativeDeliveryIdPolicy.targetSequence(session, deliveryId) ?: 0)
        scanStartedAt = SystemClock.elapsedRealtime()
        diagnose("replay", operation.wireValue)
        scannerStatus.setText(R.string.scanner_quantity_restoring)
        sendCommit()
    }

    /**
     * Used for every rejected entry, so corrupt entries show the same expired message as old ones.
     */
    private fun dropPendingCommit() {
        clearPendingCommit()
        diagnose("replay", "expired")
        scannerStatus.setText(R.string.scanner_quantity_replay_expired)
    }

    /**
     * Splits target and current urls into the parts ProductLinkNavigationPolicy checks, including
     * whether the target carries user info; missing parts become empty strings.
     */
    private fun isProductLinkAllowed(url: String, barcode: String): Boolean {
        val target = Uri.parse(url)
        val current = Uri.parse(webView.url.orEmpty())
        return ProductLinkNavigationPolicy.isAllowed(
            target.scheme.orEmpty(),
            target.host.orEmpty(),
            target.port,
            current.host.orEmpty(),
            current.port,
            target.userInfo != null,
            target.path.orEmpty(),
            target.getQueryParameter("store_id"),
            target.getQueryParameter("channel"),
            target.getQueryParameter("search_by_name"),
            target.getQueryParameter("missing_barcode"),
            barcode,
            target.fragment
        )
    }

    /** The barcode page of the current store, searching by name, for a barcode that no product has. */
    private fun productLinkUrl(barcode: String): String {
        // A url from the preview acknowledgement wins over building one.
        offeredLinkUrl?.let { return it }
        val current = Uri.parse(webView.url.orEmpty())
        // Replaces the current query: ".../barcode.php?store_id=7&channel=a&x=1" with barcode
        // "880" becomes "?store_id=7&channel=a&search_by_name=1&missing_barcode=880#or_scan_form"
        // on the same path.
        return current.buildUpon()
            .clearQuery()
            .appendQueryParameter("store_id", current.getQueryParameter("store_id").orEmpty())
            .appendQueryParameter("channel", current.getQueryParameter("channel").orEmpty())
            .appendQueryParameter("search_by_name", "1")
            .appendQueryParameter("missing_barcode", barcode)
            .fragment("or_scan_form")
            .build()
            .toString()
    }

    /**
     * Asks the page to link the barcode; the answer decides between a page submission, an in-app
     * navigation or an error toast.
     */
    private fun linkProduct() {
        val barcode = linkBarcode
        callPage("OneRoundScanner.linkProduct", barcode) { answer ->
            when (ProductLinkBridgePolicy.resolve(answer as? String ?: "")) {
                // The page submits its own form; the scanner closes and handoff waits in
                // onPageFinished for the page that follows.
                ProductLinkBridgeAction.SUBMITTED -> {
                    closeScanner()
                    handoff = true
                }
                // The url is checked again before loading, so a built or offered url the policy
                // rejects never loads.
                ProductLinkBridgeAction.NAVIGATE_TRUSTED -> {
                    val url = productLinkUrl(barcode)
                    if (isProductLinkAllowed(url, barcode)) {
                        closeScanner()
                        webView.loadUrl(url)
                    } else {
                        toast(R.string.scanner_product_link_open_error)
                    }
                }
                ProductLinkBridgeAction.RETRY -> toast(R.string.scanner_product_link_open_error)
            }
        }
    }

    /** Hardware scanner keys: characters gather until ENTER, then go where HidCapturePolicy routes them. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys from the on-screen keyboard, and keys that neither print nor are ENTER, go through
        // normal dispatch.
        val enter = event.keyCode == KeyEvent.KEYCODE_ENTER
        if (event.deviceId == KeyCharacterMap.VIRTUAL_KEYBOARD || !(event.isPrintingKey || enter)) {
            return super.dispatchKeyEvent(event)
        }
        // Key-up events of captured keys are consumed so the page never sees half of a keystroke.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        val scannerVisible = scannerPanel.visibility == View.VISIBLE
        val quantityMode = scanMode == CameraBridgeLaunchMode.QUANTITY_V2
        // The route is chosen once per burst from the scanner state at its first key.
        if (hidRoute == HidCaptureRoute.NONE) {
            hidRoute = HidCapturePolicy.resolve(scanId != null, scannerVisible, quantityMode, !selection.isLocked())
            hidSessionId = scanId
        }
        if (!enter) {
            // A blocked burst is still consumed key by key but not stored, so its characters reach
            // neither the page nor the scanner.
            if (hidRoute != HidCaptureRoute.BLOCKED) hidBuffer.append(event.unicodeChar.toChar())
            return true
        }
        val route = hidRoute
        // Keys "1", "2", "3" and then ENTER give "123"; surrounding whitespace is trimmed, and
        // buffer and route are reset for the next burst.
        val value = hidBuffer.toString().trim()
        hidBuffer.clear()
        hidRoute = HidCaptureRoute.NONE
        // Delivery is checked again at ENTER against the session and state then current, as the
        // scanner may have closed or changed during the burst.
        if (route == HidCaptureRoute.BLOCKED) return true
        if (value.isEmpty()) {
            toast(R.string.barcode_empty)
        } else if (HidCapturePolicy.canDeliver(
                route, hidSessionId, scanId, scannerVisible, quantityMode, !selection.isLocked(), isBarcodePage(webView.url)
            )
        ) {
            when (route) {
                // With no scanner session, the value goes straight to the page's submit; a null
                // answer means the page has no input to take it.
                HidCaptureRoute.WEB -> callPage("OneRoundScanner.submit", value) { if (it == null) toast(R.string.barcode_input_missing) }
                HidCaptureRoute.CONTINUOUS_LEGACY -> submitLegacy(value)
                else -> startQuantityPreview(value)
            }
        }
        return true
    }

    companion object {
        /**
         * Request codes keep the results of notification, camera and file-chooser requests apart.
         */
        private const val REQUEST_NOTIFICATIONS = 1
        private const val REQUEST_CAMERA = 2
        private const val REQUEST_FILE_CHOOSER = 3
        private const val READINESS_ATTEMPTS = 5
        /**
         * Spacing between readiness, preview and commit retries.
         */
        private const val RETRY_DELAY_MS = 400L
        private const val CALL_TIMEOUT_MS = 8_000L
        private const val SUCCESS_DELAY_MS = 1_200L
        /**
         * Ten minutes; a stored commit older than this is not replayed.
         */
        private const val PENDING_TTL_MS = 10 * 60 * 1_000L
        /**
         * Name of the preferences file and key that hold the pending commit between runs.
         */
        const val COMMIT_PREFERENCES = "oneround_native_commit"
        const val PREF_PENDING_COMMIT = "pending_commit"
    }
}
