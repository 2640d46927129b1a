/*
 * Gives every sale-only row a null content type. It indexes items first, so a bad index throws.
 */
package com.lanlavo.orders.ui.screens

/** Лямбда за тип контента. */
internal class SaleOnlyContentTypeLambda(
    private val items: List<SaleOnlyDetailLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
