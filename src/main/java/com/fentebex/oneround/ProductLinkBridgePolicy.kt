/*
 * Maps a bridge result to an action; any other string, including a different case, means RETRY.
 */
package com.fentebex.oneround

object ProductLinkBridgePolicy {
    @JvmStatic
    fun resolve(result: String): ProductLinkBridgeAction = when (result) {
        "bridge:submitted" -> ProductLinkBridgeAction.SUBMITTED
        "native_compat_navigate" -> ProductLinkBridgeAction.NAVIGATE_TRUSTED
        else -> ProductLinkBridgeAction.RETRY
    }
}
