/*
 * A no-argument callback that stores rowBringIntoView as the requester for sourceIndex in the
 * shared selectedRowBringIntoView map.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SelectRowBringIntoViewAction(
    private val selectedRowBringIntoView: SnapshotStateMap<Int, BringIntoViewRequester>,
    private val sourceIndex: Int,
    private val rowBringIntoView: BringIntoViewRequester
) : () -> Unit {
    override fun invoke() {
        // Any existing entry for the same index is replaced.
        selectedRowBringIntoView[sourceIndex] = rowBringIntoView
    }
}
