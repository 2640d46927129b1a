package com.lanlavo.orders.ui.screens

/**
 * Same as ItemContentTypeAt: index to that item's content type, which may be null; out-of-range
 * throws.
 */
class ItemContentTypeAtAlt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
