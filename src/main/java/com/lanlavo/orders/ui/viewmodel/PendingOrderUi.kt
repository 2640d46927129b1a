package com.lanlavo.orders.ui.viewmodel

/**
 * Една неизпратена поръчка от офлайн опашката, както я показва списъкът. date is the order's
 * yyyy-MM-dd; total is the sum of the rows after their discounts.
 */
data class PendingOrderUi(
    val id: String,
    val partnerName: String,
    val date: String,
    val rowCount: Int,
    val total: Double,
    val createdAtMs: Long,
    /** Последната грешка при изпращане; null преди първия опит. */
    val lastMessage: String?
)
