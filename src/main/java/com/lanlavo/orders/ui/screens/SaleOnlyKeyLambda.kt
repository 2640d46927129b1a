/*
 * Turns a key function over an index and a sale-only line into an index-only key lookup for the
 * lazy list.
 */
package com.lanlavo.orders.ui.screens

/** Лямбда за ключ элемента LazyColumn. */
internal class SaleOnlyKeyLambda(
    private val key: (Int, SaleOnlyDetailLine) -> Any?,
    private val items: List<SaleOnlyDetailLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
