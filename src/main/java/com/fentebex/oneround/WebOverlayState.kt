/*
 * Overlay states; page messages produce only CLOSED and OPEN.
 */
package com.fentebex.oneround

enum class WebOverlayState {
    UNKNOWN,
    CLOSED,
    OPEN
}
