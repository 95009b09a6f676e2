package com.fentebex.oneround

/**
 * Owner of one HID scanner capture.
 *
 * - [NONE]: no stream is active.
 * - [WEB]: no session; input belongs to the web page.
 * - [CONTINUOUS_LEGACY]: session with visible scanner in continuous mode.
 * - [QUANTITY_PREVIEW]: session with visible scanner in unlocked quantity mode.
 * - [BLOCKED]: session present but input is not currently authorized.
 */
enum class HidCaptureRoute {
    /**
     * resolve never returns NONE; canDeliver refuses it like BLOCKED.
     */
    NONE,
    WEB,
    CONTINUOUS_LEGACY,
    QUANTITY_PREVIEW,
    BLOCKED
}
