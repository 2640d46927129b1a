package com.lanlavo.orders.util

/** Соответствие заказа и продажи по номенклатуре. */
enum class OrderSaleMatchLevel {
    /**
     * Names are stored in the cache, so renaming one makes stored entries read back as NoSale.
     */
    NoSale,
    Exact,
    MinorMismatch,
    SevereMismatch,
}
