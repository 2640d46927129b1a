/*
 * Immutable value for one order line: an item with its quantity and price, plus defaulted
 * discount, VAT, override flag and note.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.ItemDTO

/**
 * If basePriceOut is omitted, it takes the passed priceOut, so both start equal.
 */
data class OrderRow(
    val item: ItemDTO,
    val quantity: Double,
    val priceOut: Double,
    val basePriceOut: Double = priceOut,
    val lineDiscountPercent: Double = 0.0,
    val vatRatePercent: Double = 0.0,
    val userOverriddenPrice: Boolean = false,
    /** Σημείωση προϊόντος. */
    val lineNote: String? = null
)
