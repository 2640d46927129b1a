package com.lanlavo.orders.data.model

/**
 * Null quantity or price counts as 0. The stored discount is not applied here.
 */
fun OperationDTO.lineNetTotal(): Double =
    (quantity ?: 0.0) * (priceOut ?: 0.0)

/**
 * Null counts as 0, and 150 becomes 100.
 */
fun OperationDTO.storedDiscountPercent(): Double =
    (discount ?: 0.0).coerceIn(0.0, 100.0)

/** Короткая подпись ТО из хранимой % скидки; null, если скидки нет. */
fun OperationDTO.storedDiscountInfoLabel(): String? {
    val pct = storedDiscountPercent()
    if (pct <= 0.0001) return null
    val rounded = pct.toLong()
    // Whole percents print without decimals, others with one decimal and a dot: 10.0 gives "10",
    // 12.5 gives "12.5".
    val pctStr = if (kotlin.math.abs(pct - rounded) < 0.0001) rounded.toString() else String.format(java.util.Locale.US, "%.1f", pct)
    return "ТО: -${pctStr}%"
}

/**
 * Marker types other than 71 and 72 are ignored. For repeated markers of the same type, the last
 * quantity wins.
 */
fun List<PartnerItemMarkerDTO>.toPartnerItemMarkerMaps(): Pair<Map<Int, Int>, Map<Int, Double>> {
    val merged = linkedMapOf<Int, Int>()
    val qty = linkedMapOf<Int, Double>()
    // Флаг 72 имеет безусловный приоритет над 71 для одного goodId.
    forEach { marker ->
        when (marker.markerType) {
            OperationType.MANDATORY -> {
                // Любой флаг 72 перебивает флаг 71 для одного goodId
                merged[marker.goodId] = OperationType.MANDATORY
                qty[marker.goodId] = marker.quantity ?: 0.0
            }
            OperationType.FAVORITE -> {
                // Флаг 71 не перебивает флаг 72
                if (merged[marker.goodId] != OperationType.MANDATORY) {
                    merged[marker.goodId] = OperationType.FAVORITE
                    qty[marker.goodId] = marker.quantity ?: 0.0
                }
            }
        }
    }
    return merged to qty
}
