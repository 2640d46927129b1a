package com.lanlavo.orders.util

import com.lanlavo.orders.data.model.StoreDTO

/**
 * Правила отображения и агрегации складских остатков.
 * Остатки, по модулю меньшие порога, считаются нулём; отрицательные значения сохраняются.
 */
object StoreQuantityRules {
    /** Ниже — считается технической «пыльной» строкой `0`. */
    const val DUST_THRESHOLD = 0.001

    /** Значим ли остаток (по модулю не ниже порога). */
    fun isMeaningful(qty: Double): Boolean = kotlin.math.abs(qty) >= DUST_THRESHOLD

    /** Для UI. */
    fun forDisplay(qty: Double): Double = if (isMeaningful(qty)) qty else 0.0

    /**
     * Keys are kept: dust values become 0.0 rather than being removed, unlike the lot lists.
     */
    fun normalizeStoreMap(map: Map<Int, Double>): Map<Int, Double> =
        map.mapValues { forDisplay(it.value) }

    /** Убрать строки с техническим нулём. */
    fun normalizeStoreLots(lots: List<StoreDTO>): List<StoreDTO> =
        lots
            .map { dto ->
                val q = forDisplay(dto.quantity ?: 0.0)
                // A null quantity becomes 0.0 here and is then dropped by the filter.
                dto.copy(quantity = q)
            }
            .filter { isMeaningful(it.quantity ?: 0.0) }

    /**
     * Нормализация lot-строк по позиции.
     * Если не осталось ни одной значимой строки — позиция не возвращается.
     */
    fun normalizeStoreLotsByItem(map: Map<Int, List<StoreDTO>>): Map<Int, List<StoreDTO>> =
        map.mapValues { (_, list) -> normalizeStoreLots(list) }
            .filterValues { it.isNotEmpty() }

    /**
     * Сумма quantity, где каждое слагаемое и итог приводятся через [forDisplay].
     * Отрицательные значения входят в сумму.
     */
    fun sumItemQuantities(quantities: Iterable<Double>): Double =
        forDisplay(quantities.sumOf { forDisplay(it) })

    /**
     * Итоги по item_id и значимые строки, сгруппированные по item_id
     * (при [lotIdPositiveOnly] — только строки с lotId > 0).
     */
    fun aggregateStoreRows(
        rows: List<StoreDTO>,
        lotIdPositiveOnly: Boolean = true,
    ): Pair<Map<Int, Double>, Map<Int, List<StoreDTO>>> {
        val norm = rows.map { dto ->
            dto.copy(quantity = forDisplay(dto.quantity ?: 0.0))
        }
        // Dust is zeroed before summing, so 0.0006 + 0.0006 totals 0.0, not 0.0012. Every itemId
        // gets a total, even an all-zero one.
        val totalsByItem = norm
            .groupBy { it.itemId }
            .mapValues { (_, list) ->
                sumItemQuantities(list.map { it.quantity ?: 0.0 })
            }
        val ledgerMeaningful = norm.filter { isMeaningful(it.quantity ?: 0.0) }
        // A null lotId counts as 0, so it is excluded when the flag is set.
        val lotRowsOnly =
            if (lotIdPositiveOnly) ledgerMeaningful.filter { (it.lotId ?: 0) > 0 } else ledgerMeaningful
        val lotsByItem = lotRowsOnly.groupBy { it.itemId }
        // lotsByItem can lack keys that totalsByItem has.
        return totalsByItem to lotsByItem
    }
}
