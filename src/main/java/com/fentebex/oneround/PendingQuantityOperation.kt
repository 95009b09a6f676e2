/*
 * Maps quantity operations to their wire strings; an unknown string parses to null.
 */
package com.fentebex.oneround

enum class PendingQuantityOperation(val wireValue: String) {
    ADD("add"),
    MATCH_SALES_2W("match_sales_2w");
    companion object {
        @JvmStatic
        fun fromWire(value: String): PendingQuantityOperation? = entries.firstOrNull { it.wireValue == value }
    }
}
