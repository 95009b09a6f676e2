package com.fentebex.oneround

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun loadsHome() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val page = ShopPage(activity)
        page.load()
        assertEquals(BuildConfig.HOME_URL, shadowOf(page.webView).lastLoadedUrl)
    }
}
