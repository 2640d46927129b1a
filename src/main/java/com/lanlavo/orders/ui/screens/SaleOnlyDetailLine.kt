package com.lanlavo.orders.ui.screens

/**
 * Internal to the module; price and sold quantity are required, while name, code and measure may be null.
 */
internal data class SaleOnlyDetailLine(
    val goodId: Int,
    val itemName: String?,
    val itemCode: String?,
    val measure1: String?,
    val priceOut: Double,
    val soldQty: Double
)
