package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.ui.viewmodel.OrderRow

// Maps a lazy list index to the content type of the selected row at that position.
class SelectedRowsContentType(
    private val contentType: (Pair<Int, OrderRow>) -> Any?,
    private val items: List<Pair<Int, OrderRow>>
) : (Int) -> Any? {
    /**
     * The index comes from the lazy list and must stay below items.size, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
