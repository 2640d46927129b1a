package com.lanlavo.orders.ui.screens

// Ключ на елемента от втория списък по индекс.
private class SecondItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The item is looked up first, so index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
