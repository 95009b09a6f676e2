/*
 * Launch modes that a camera bridge status string can resolve to.
 */
package com.fentebex.oneround

internal enum class CameraBridgeLaunchMode {
    QUANTITY_V2,
    LEGACY_V1,
    LEGACY_SINGLE,
    BUSY,
    UNSUPPORTED,
}
