package com.lanlavo.orders.ui.screens

class ItemContentTypeAtAlt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Same lookup as ItemContentTypeAt; an out-of-range i throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
