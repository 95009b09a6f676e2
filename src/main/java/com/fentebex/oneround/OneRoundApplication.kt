/*
 * Sets up Firebase when the app process starts.
 */
package com.fentebex.oneround

import android.app.Application

class OneRoundApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        OneRoundFirebase.initialize(this)
    }
}
