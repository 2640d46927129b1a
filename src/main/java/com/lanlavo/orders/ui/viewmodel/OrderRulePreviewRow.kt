package com.lanlavo.orders.ui.viewmodel

/** Προεπισκόπηση κανόνων ανά γραμμή παραγγελίας. */
data class OrderRulePreviewRow(
    val itemName: String,
    val quantity: Double,
    val initialPrice: Double,
    val finalPrice: Double,
    val initialDiscount: Double,
    val finalDiscount: Double
)
