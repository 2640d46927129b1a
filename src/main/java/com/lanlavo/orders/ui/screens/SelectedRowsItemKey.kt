package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.ui.viewmodel.OrderRow

// Maps a lazy list index to the key of the selected row at that position.
class SelectedRowsItemKey(
    private val key: (Pair<Int, OrderRow>) -> Any,
    private val items: List<Pair<Int, OrderRow>>
) : (Int) -> Any {
    /**
     * Keys must be unique across the list, and index must stay below items.size.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
