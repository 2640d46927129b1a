package com.lanlavo.orders.ui.screens

class ItemKeyByIndexAlt(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Same lookup as ItemKeyByIndex; an out-of-range i throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
