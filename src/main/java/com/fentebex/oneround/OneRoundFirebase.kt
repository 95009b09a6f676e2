/*
 * Builds the default Firebase app from build-time settings. It returns null when any of the four
 * values is blank. initialize reuses a default app that already exists, so isReady can call it
 * again without initializing twice.
 */
package com.fentebex.oneround

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

object OneRoundFirebase {
    fun isConfigured(): Boolean =
        listOf(
            BuildConfig.FIREBASE_PROJECT_ID,
            BuildConfig.FIREBASE_APP_ID,
            BuildConfig.FIREBASE_SENDER_ID,
            BuildConfig.FIREBASE_API_KEY,
        ).all { it.isNotBlank() }

    fun initialize(context: Context): FirebaseApp? {
        if (!isConfigured()) return null
        // Reusing the app matters because Firebase rejects a second default app.
        FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }?.let { return it }
        val options = FirebaseOptions.Builder()
            .setApplicationId(BuildConfig.FIREBASE_APP_ID)
            .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
            .setApiKey(BuildConfig.FIREBASE_API_KEY)
            .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
            .build()
        return FirebaseApp.initializeApp(context, options)
    }

    fun isReady(context: Context): Boolean = initialize(context) != null
}
