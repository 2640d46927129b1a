package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.util.ApiErrorMessages
import com.lanlavo.orders.util.OrderSaleMatchCache
import com.lanlavo.orders.util.OrderSaleMatchLevel
import com.lanlavo.orders.util.QtyMatchMarkers
import com.lanlavo.orders.util.QtyMatchTick
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun OrderSaleMatchCache.Entry.toSnapshot(): OrderSaleMatchSnapshot =
    OrderSaleMatchSnapshot(matchLevel, saleDocumentNumber, saleQtyByGood, orderQtyByGood)

/** When the row was recorded, "yyyy-MM-ddTHH:mm:ss"; the date when there is no record time. */
private fun recordedAt(op: OperationDTO): String = (op.userRealTime ?: op.date).orEmpty().trim().replace(' ', 'T')

/** Quantity per good; rows without a good are left out. */
private fun qtyByGood(rows: List<OperationDTO>): Map<Int, Double> =
    rows.filter { it.itemId != null }.groupBy { it.itemId!! }.mapValues { (_, r) -> r.sumOf { it.quantity ?: 0.0 } }

/**
 * Exact when every good matches, SevereMismatch when any good differs severely (a good on one side
 * only counts so too), otherwise MinorMismatch; NoSale without a sale.
 */
internal fun orderSaleMatchLevel(hasSale: Boolean, saleQtyByGood: Map<Int, Double>, orderQtyByGood: Map<Int, Double>): OrderSaleMatchLevel {
    if (!hasSale) return OrderSaleMatchLevel.NoSale
    val ticks = (orderQtyByGood.keys + saleQtyByGood.keys).map { QtyMatchMarkers.tickForGood(it, saleQtyByGood, orderQtyByGood) }
    return when {
        ticks.any { it == QtyMatchTick.Severe } -> OrderSaleMatchLevel.SevereMismatch
        ticks.all { it == QtyMatchTick.Match || it == QtyMatchTick.None } -> OrderSaleMatchLevel.Exact
        else -> OrderSaleMatchLevel.MinorMismatch
    }
}

/**
 * Намира продажбата, направена по всяка поръчка: първата продажба (тип 2) към същия партньор и
 * обект, записана не по-рано от поръчката и преди следващата му поръчка там. Една продажба
 * отговаря на една поръчка. Orders go by record time, so an earlier order takes its sale first.
 */
internal fun matchOrdersToSales(
    orders: Map<Int, List<OperationDTO>>,
    sales: List<OperationDTO>,
    nowMs: Long = System.currentTimeMillis()
): Map<Int, OrderSaleMatchCache.Entry> {
    val saleDocs = sales.filter { it.operationType == OperationType.SALE }.groupBy { it.documentNumber }.values
    val orderList = orders.entries.filter { it.value.isNotEmpty() }.sortedBy { recordedAt(it.value.first()) }
    val taken = mutableSetOf<Int>()
    return orderList.associate { (doc, rows) ->
        val head = rows.first()
        val at = recordedAt(head)
        val customer = PartnerKey(head.partnerId ?: 0, head.objectId)
        fun sameCustomer(op: OperationDTO) = PartnerKey(op.partnerId ?: 0, op.objectId) == customer
        val nextOrderAt = orderList.map { recordedAt(it.value.first()) to it.value.first() }
            .filter { (t, op) -> t > at && sameCustomer(op) }
            .minOfOrNull { it.first }
        val sale = saleDocs
            .filter { s ->
                val t = recordedAt(s.first())
                sameCustomer(s.first()) && s.first().documentNumber !in taken && t >= at &&
                    (nextOrderAt == null || t < nextOrderAt)
            }
            .minByOrNull { recordedAt(it.first()) }
        sale?.let { taken += it.first().documentNumber }
        val orderQty = qtyByGood(rows)
        val saleQty = sale?.let(::qtyByGood).orEmpty()
        doc to OrderSaleMatchCache.Entry(
            orderDocumentNumber = doc,
            matchLevel = orderSaleMatchLevel(sale != null, saleQty, orderQty),
            saleDocumentNumber = sale?.first()?.documentNumber,
            saleQtyByGood = saleQty,
            orderQtyByGood = orderQty,
            orderDay = OrderSaleMatchCache.orderDayFromUrt(head.userRealTime ?: head.date),
            updatedAtEpochMs = nowMs
        )
    }
}

/**
 * Проверява продажбите по поръчките documentNumbers от последните седем дни (по-старите кешът не
 * пази): взема продажбите от деня на най-ранната, записва отметките в OrderSaleMatchCache и в
 * състоянието. Докато върви, isSyncingSaleMatches е true; грешката остава в saleMatchSyncMessage.
 */
internal suspend fun OrdersViewModel.syncSaleMatches(app: Context, documentNumbers: Collection<Int>) {
    val orders = _ordersState.value.groupedOrders
    val firstDay = LocalDate.now().minusDays(6).toString()
    val recent = documentNumbers.mapNotNull { doc -> orders[doc]?.firstOrNull()?.let { doc to it } }
        .filter { (_, head) -> OrderSaleMatchCache.orderDayFromUrt(head.userRealTime ?: head.date) >= firstDay }
    if (recent.isEmpty()) return
    _ordersState.value = _ordersState.value.copy(
        isSyncingSaleMatches = true,
        saleMatchSyncMessage = "Проверка на продажбите…"
    )
    val (found, message) = withContext(Dispatchers.IO) {
        try {
            val response = api.getOperations(
                operationType = OperationType.SALE,
                partnerId = recent.mapNotNull { it.second.partnerId }.distinct().singleOrNull(),
                dateFrom = recent.minOf { (_, head) -> OrderSaleMatchCache.orderDayFromUrt(head.userRealTime ?: head.date) }
            )
            if (!response.isSuccessful) return@withContext emptyMap<Int, OrderSaleMatchSnapshot>() to ApiErrorMessages.fromResponse(response)
            val docs = recent.map { it.first }.toSet()
            val entries = matchOrdersToSales(orders, response.body().orEmpty()).filterKeys { it in docs }
            OrderSaleMatchCache.putAll(app, entries)
            entries.mapValues { it.value.toSnapshot() } to null
        } catch (e: Exception) {
            emptyMap<Int, OrderSaleMatchSnapshot>() to "Продажбите не са проверени: ${e.message}"
        }
    }
    _ordersState.value = _ordersState.value.copy(
        isSyncingSaleMatches = false,
        saleMatchSyncMessage = message,
        orderSaleMatches = _ordersState.value.orderSaleMatches + found
    )
}
