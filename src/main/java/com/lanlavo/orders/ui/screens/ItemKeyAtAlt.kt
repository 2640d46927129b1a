package com.lanlavo.orders.ui.screens

/**
 * Same as ItemKeyAt: index to key of that item; out-of-range throws.
 */
class ItemKeyAtAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
