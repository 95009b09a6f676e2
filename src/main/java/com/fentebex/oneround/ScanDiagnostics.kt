/*
 * Logs scan events at info level with the scan id cut to 8 characters and event and state filtered
 * to allowed characters, capped at 32 and 48.
 */
package com.fentebex.oneround

import android.util.Log

internal object ScanDiagnostics {
    private const val TAG = "OneRoundScanner"

    fun event(
        scanId: String,
        event: String,
        state: String = "",
    ) {
        val session = scanId.take(8)
        val normalizedEvent = event.filter { it.isLetterOrDigit() || it == '_' }.take(32)
        val normalizedState = state.filter { it.isLetterOrDigit() || it == '_' || it == ':' }.take(48)
        Log.i(TAG, "session=$session event=$normalizedEvent state=$normalizedState")
    }
}
