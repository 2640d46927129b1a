/*
 * Renders one order row of a lazy list from its index. It picks a quantity-match tick and a
 * sold-quantity hint from the optional match snapshot, then hands them to RowItem.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.ui.viewmodel.OrderSaleMatchSnapshot
import com.lanlavo.orders.util.OrderSaleMatchLevel
import com.lanlavo.orders.util.QtyMatchMarkers
import com.lanlavo.orders.util.QtyMatchTick

/** Лямбда для `LazyColumn { itemsIndexed { } }`. */
internal class OrderItemsContentLambda(
    private val items: List<OperationDTO>,
    private val match: OrderSaleMatchSnapshot?,
    private val noteLayout: OrderDetailNoteLayout,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A null item id falls back to 0, and that value is the key for both quantity lookups.
        val gid = item.itemId ?: 0
        val tick =
            if (match != null) {
                QtyMatchMarkers.tickForGood(gid, match.saleQtyByGood, match.orderQtyByGood)
            } else {
                QtyMatchTick.None
            }
        // The sold hint stays null when there is no snapshot or no sale matched. Otherwise a good
        // that is missing from the sale map shows 0.0 sold.
        val soldForHint =
            if (match == null || match.matchLevel == OrderSaleMatchLevel.NoSale) {
                null
            } else {
                match.saleQtyByGood[gid] ?: 0.0
            }
        // Displayed numbers are one-based. getOrNull leaves the note null when the note list is
        // shorter than items.
        RowItem(
            index = index + 1,
            row = item,
            matchTick = tick,
            soldQty = soldForHint,
            lineNote = noteLayout.lineNotePerRow.getOrNull(index),
        )
    }
}
