/*
 * Tests the WebView shell around the shop page: the URL loaded at start, load errors and retry,
 * links that leave the app, history and back, pull to refresh gated by overlay messages, the file
 * chooser, and push registration and notifications. Each test starts MainActivity through startApp
 * or a Robolectric controller, wraps it in ShopPage, and then drives the WebViewClient, the
 * WebChromeClient and the activity callbacks directly through Robolectric shadows.
 */
package com.fentebex.oneround

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Relative links are expected to resolve against this origin, as the list page assertion shows.
 */
const val SHOP = "https://shop.example"

/** Starts the app as Android does, optionally from an oneroundseller://open?url=.. link. */
fun startApp(url: String? = null): ShopPage {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    // The URL is encoded into the url= query, so relative and absolute URLs both pass through the
    // app's link handling.
    url?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse("oneroundseller://open?url=" + Uri.encode(it)) }
    // setup() runs the activity through create, start and resume, so the WebView exists and has
    // its first URL.
    return ShopPage(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
}

/**
 * A main-frame GET with a gesture, so the client treats it as the user navigating the top page.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun shopPageLoadsHomeOrTrustedLinkAndShowsErrors() {
        // No link and a link to a foreign http host both fall back to HOME_URL, while a relative
        // path opens on the shop origin.
        assertEquals(BuildConfig.HOME_URL, startApp().webView.url)
        assertEquals(BuildConfig.HOME_URL, startApp("http://evil.example/order/list.php").webView.url)
        val page = startApp("/order/list.php?page=2")
        assertEquals("$SHOP/order/list.php?page=2", page.webView.url)
        assertTrue(page.webView.settings.userAgentString.endsWith(" OneRoundSellerApp/2.1"))
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The error for the main frame shows the error panel, and retry reloads exactly once.
        shadowOf(page.webView).webViewClient.onReceivedError(page.webView, request(page.webView.url), error)
        assertTrue(page.activity.findViewById<View>(R.id.error_panel).isShown)
        page.activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(1, shadowOf(page.webView).reloadInvocations)
    }

    @Test
    fun serviceLinksLeaveTheAppAndEntryPagesResetHistory() {
        val page = startApp()
        val client = shadowOf(page.webView).webViewClient
        // A plain shop page stays in the WebView; app_external=1 on the shop origin and any other
        // host are handed to another activity with their URL unchanged.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request("$SHOP/order/list.php")))
        for (url in listOf("$SHOP/?app_external=1", "https://other.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(page.webView, request(url)))
            assertEquals(url, shadowOf(page.activity).nextStartedActivity.dataString)
        }
        // Loading the entry page clears WebView history.
        page.load("$SHOP/order/index.php")
        assertTrue(shadowOf(page.webView).wasClearHistoryCalled())
    }

    @Test
    fun backGoesHomeThenLeavesAtTheEntryPage() {
        val page = startApp("/order/list.php")
        page.load()
        // Back from a deeper page returns to HOME_URL; back on the home page finishes the
        // activity.
        page.activity.onBackPressed()
        assertEquals(BuildConfig.HOME_URL, page.webView.url)
        assertFalse(page.activity.isFinishing)
        page.load()
        page.activity.onBackPressed()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun pullToRefreshWaitsForTheClosedOverlayOfThisDocument() {
        val page = startApp("/order/list.php")
        page.load()
        // SwipeRefreshLayout keeps its listener in the private field mListener, which is read by
        // reflection so the test can trigger a refresh.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(page.activity.findViewById(R.id.swipe_refresh)) as SwipeRefreshLayout.OnRefreshListener
        // Triggers a refresh and returns the reload count so far.
        fun reloads(): Int = refresh.onRefresh().let { shadowOf(page.webView).reloadInvocations }
        // Before any overlay message arrives, a refresh does not reload.
        assertEquals(0, reloads())
        page.postOverlay("closed")
        assertEquals(1, reloads())
        // After an open message, a refresh again does nothing.
        page.postOverlay("open")
        assertEquals(1, reloads())
        // The reload gives the page a new document token; the old closed state no longer counts,
        // and a message carrying another token does not unblock a refresh.
        page.load()
        page.documentToken = "00000000-0000-4000-8000-000000000000"
        page.postOverlay("closed")
        assertEquals(1, reloads())
    }

    @Test
    fun fileChooserHandsTheChosenFileToThePage() {
        val page = startApp()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        var chosen: Array<Uri>? = null
        // The app must accept the chooser request; it then starts an activity for a result, and
        // the result's data reaches the page's callback.
        assertTrue(shadowOf(page.webView).webChromeClient.onShowFileChooser(page.webView, { chosen = it }, params))
        val started = shadowOf(page.activity).nextStartedActivityForResult
        val file = Uri.parse("content://media/1")
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), chosen?.toList())
    }

    @Test
    fun pushTokenIsRegisteredAndANotificationOpensItsPage() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is OneRoundApplication)
        // POST_NOTIFICATIONS is granted so the service can post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(OneRoundMessagingService::class.java)
        // The token arrives before any activity exists; it is registered through
        // OneRoundPush.register once the page loads, and then moves from pending to registered in
        // preferences.
        service.onNewToken("install-1")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = ShopPage(controller.get())
        page.load()
        assertEquals(listOf("install-1"), page.registered)
        val prefs = app.getSharedPreferences(OneRoundMessagingService.PUSH_PREFERENCES, 0)
        assertEquals("install-1", prefs.getString(OneRoundMessagingService.PREF_REGISTERED_INSTALLATION_ID, null))
        assertNull(prefs.getString(OneRoundMessagingService.PREF_PENDING_INSTALLATION_ID, null))

        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "새 주문")
            putString("link_url", "/order/view.php?id=3")
        }))
        // A message with app_variant buyer posts nothing, so single() sees only the first
        // notification.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("app_variant", "buyer") }))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("oneround_seller_work", notification.channelId)
        // The notification's saved intent is delivered to the running activity, which loads the
        // link on the shop origin.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        assertEquals("$SHOP/order/view.php?id=3", page.webView.url)
    }
}
