package com.lanlavo.orders.ui.screens

/**
 * Reading items[index] still throws for an out-of-range index, even though null is returned.
 */
private class ItemContentTypeFunction<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only read; no content type is given.
        items[index]
        return null
    }
}
