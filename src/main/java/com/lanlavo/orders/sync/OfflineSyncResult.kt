/*
 * Counts from one offline sync pass; all default to zero.
 */
package com.lanlavo.orders.sync

data class OfflineSyncResult(
    val attempted: Int = 0,
    val sent: Int = 0,
    val failed: Int = 0,
    val remaining: Int = 0
) {
    /**
     * True if anything was tried or still waits.
     */
    val hadWork: Boolean
        get() = attempted > 0 || remaining > 0
}
