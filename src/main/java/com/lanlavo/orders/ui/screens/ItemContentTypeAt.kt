package com.lanlavo.orders.ui.screens

/**
 * Maps an index to contentType(items[index]); an out-of-range index throws. The content type may
 * be null.
 */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
