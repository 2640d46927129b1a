/*
 * Turns a list index into a key by calling key(index, items[index]).
 */
package com.lanlavo.orders.ui.screens

private class ItemKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
