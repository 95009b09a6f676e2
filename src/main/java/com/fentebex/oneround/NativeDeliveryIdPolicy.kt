/*
 * Parses ids of the form scanId:c<n> or scanId:t<n> into a positive sequence, or null for blank
 * scans, other scans or malformed ids.
 */
package com.fentebex.oneround

object NativeDeliveryIdPolicy {
    @JvmStatic
    fun commitSequence(scanId: String, deliveryId: String): Int? {
        if (scanId.isBlank()) return null
        // For example, scan "s1" with "s1:c12" gives 12, while "s1:c012" and "s1:t12" give null.
        val match = Regex("""^${Regex.escape(scanId)}:c([1-9][0-9]{0,8})$""").matchEntire(deliveryId)
            ?: return null
        return match.groupValues[1].toIntOrNull()?.takeIf { it > 0 }
    }

    @JvmStatic
    fun targetSequence(scanId: String, deliveryId: String): Int? {
        if (scanId.isBlank()) return null
        val match = Regex("""^${Regex.escape(scanId)}:t([1-9][0-9]{0,8})$""").matchEntire(deliveryId)
            ?: return null
        return match.groupValues[1].toIntOrNull()?.takeIf { it > 0 }
    }
}
