/*
 * Holds integer operation-type codes as compile-time constants, so they are inlined wherever they
 * are compared.
 */
package com.lanlavo.orders.data.model

/**
 * Operation type constants
 */
object OperationType {
    const val PURCHASE = 1
    const val SALE = 2
    const val WASTE = 3
    const val STOCK_TAKING = 4
    const val WRITE_OFF = 11
    const val PURCHASE_ORDER = 12
    const val OFFER = 13
    const val ORDER = 19
    /**
     * These are listed out of numeric order: 27 comes before 26.
     */
    const val CREDIT_NOTE = 27
    const val DEBIT_NOTE = 26
    const val REFUND     = 34
    const val FAVORITE   = 71
    const val MANDATORY  = 72
}
