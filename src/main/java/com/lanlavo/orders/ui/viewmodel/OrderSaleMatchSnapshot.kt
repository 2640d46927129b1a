package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.util.OrderSaleMatchLevel

/** Στιγμιότυπο αντιστοίχισης παραγγελίας ↔ πώλησης. */
data class OrderSaleMatchSnapshot(
    val matchLevel: OrderSaleMatchLevel,
    /** null όταν δεν υπάρχει πώληση. */
    val saleDocumentNumber: Int?,
    /** είδος → ποσότητα πώλησης. */
    val saleQtyByGood: Map<Int, Double>,
    /** είδος → ποσότητα στην παραγγελία. */
    val orderQtyByGood: Map<Int, Double>
)
