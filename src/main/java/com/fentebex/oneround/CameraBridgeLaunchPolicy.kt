/*
 * Maps a camera bridge status string to a launch mode by exact, case-sensitive match; any other
 * string, including an empty one, gives UNSUPPORTED.
 */
package com.fentebex.oneround

internal object CameraBridgeLaunchPolicy {
    @JvmStatic
    fun resolve(status: String): CameraBridgeLaunchMode = when (status) {
        "quantity-ready" -> CameraBridgeLaunchMode.QUANTITY_V2
        "legacy-ready" -> CameraBridgeLaunchMode.LEGACY_V1
        "legacy" -> CameraBridgeLaunchMode.LEGACY_SINGLE
        "busy" -> CameraBridgeLaunchMode.BUSY
        else -> CameraBridgeLaunchMode.UNSUPPORTED
    }
}
