package com.lanlavo.orders.util

/**
 * Сравнение итогового количества из строк заказа с чеком (по `good_id`).
 * Пороги относительной разницы к количеству в заказе.
 *
 * **Особый случай:** если в чеке количество **0.0**, а в заказе > 0 — показываем
 * «сильное расхождение» ([QtyMatchTick.Severe]). Симметрично: если в чеке > 0 и в заказе 0 — тоже [QtyMatchTick.Severe].
 */
object QtyMatchMarkers {
    fun tickForGood(
        goodId: Int,
        saleByGood: Map<Int, Double>,
        orderByGood: Map<Int, Double>,
    ): QtyMatchTick {
        if (goodId <= 0) return QtyMatchTick.None
        // Нет данных для сравнения — без маркера
        if (orderByGood.isEmpty() && saleByGood.isEmpty()) return QtyMatchTick.None
        // With no receipt data there is no marker, even if the order has quantities.
        if (saleByGood.isEmpty()) return QtyMatchTick.None

        // A good missing from either map counts as 0.
        val sale = saleByGood[goodId] ?: 0.0
        val order = orderByGood[goodId] ?: 0.0

        // Обе стороны ≤ ε — без маркера; одна сторона ≤ ε, другая > ε → сильное расхождение.
        if (sale <= 1e-9 && order <= 1e-9) return QtyMatchTick.None
        if (sale <= 1e-9 || order <= 1e-9) return QtyMatchTick.Severe

        val diff = kotlin.math.abs(sale - order)
        if (diff < 1e-06) return QtyMatchTick.Match
        // order is above ε here. For order 10, sale 10.4 gives rel 0.04 (Warning) and sale 11
        // gives 0.10 (Moderate).
        val rel = diff / order
        return when {
            rel <= 0.05 -> QtyMatchTick.Warning
            rel <= 0.10 -> QtyMatchTick.Moderate
            else -> QtyMatchTick.Severe
        }
    }
}
