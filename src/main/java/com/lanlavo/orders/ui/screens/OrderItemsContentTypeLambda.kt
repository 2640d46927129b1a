/*
 * Gives every order row a null content type. It indexes items first, so an out-of-range index
 * throws.
 */
package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.data.model.OperationDTO

/** Лямбда за тип контента. */
internal class OrderItemsContentTypeLambda(
    private val items: List<OperationDTO>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
