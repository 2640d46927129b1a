/*
 * Turns a key function that takes an index and a row into the index-only form a lazy list expects,
 * looking the row up in items.
 */
package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.data.model.OperationDTO

/** Лямбда за ключ элемента LazyColumn. */
internal class OrderItemsKeyLambda(
    private val key: (Int, OperationDTO) -> Any?,
    private val items: List<OperationDTO>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
