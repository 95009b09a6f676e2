/*
 * Carries a web overlay state together with a document token.
 */
package com.fentebex.oneround

internal data class WebOverlayMessage(
    val state: WebOverlayState,
    val documentToken: String,
)
