package com.lanlavo.orders.ui.screens

/**
 * File-private; price and sold quantity are required, while name, code and measure may be null.
 */
private data class SaleOnlyDetailLine(
    val goodId: Int,
    val itemName: String?,
    val itemCode: String?,
    val measure1: String?,
    val priceOut: Double,
    val soldQty: Double
)
