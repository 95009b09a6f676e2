/*
 * Outcomes that the product-link bridge policy picks from.
 */
package com.fentebex.oneround

enum class ProductLinkBridgeAction {
    SUBMITTED,
    NAVIGATE_TRUSTED,
    RETRY
}
