package com.lanlavo.orders.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Returns the content type of the item at position i; i must be within items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
