/*
 * Renders the pending order at index as a summary card, so index must be within the list's bounds.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanlavo.orders.ui.viewmodel.PendingOrderUi

@Composable
fun LazyItemScope.PendingOrderItem(
    index: Int,
    list: List<PendingOrderUi>
) {
    val item = list[index]

    PendingOrderSummaryCard(order = item)
}
