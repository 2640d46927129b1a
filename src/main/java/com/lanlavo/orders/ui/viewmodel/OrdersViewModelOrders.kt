package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanlavo.orders.data.local.OfflineOrderRepository
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.util.ApiErrorMessages
import com.lanlavo.orders.util.OrderSaleMatchCache
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Orders are listed for today and the six days before it (by delivery date), the same window in
 * which OrderSaleMatchCache keeps its marks.
 */
private const val ORDER_LIST_PAST_DAYS = 6L

/** Rows of each document under its number, each document's rows by ascending id. */
internal fun groupOrdersByDocument(rows: List<OperationDTO>): Map<Int, List<OperationDTO>> =
    rows.sortedWith(OperationIdComparator()).groupBy { it.documentNumber }

/**
 * Зарежда списъка: чакащите поръчки от офлайн опашката и запомнените отметки веднага, после
 * поръчките от Мениджъра, групирани по номер на документ, и накрая проверява продажбите по тях.
 * Без връзка предишният списък остава и се показва грешката.
 */
fun OrdersViewModel.loadOrders(context: Context) {
    val app = context.applicationContext
    viewModelScope.launch {
        _ordersState.value = _ordersState.value.copy(isLoading = true, error = null)
        val (pending, cached) = withContext(Dispatchers.IO) {
            pendingOrdersUi(app) to OrderSaleMatchCache.load(app).mapValues { it.value.toSnapshot() }
        }
        _ordersState.value = _ordersState.value.copy(
            pendingOrders = pending,
            orderSaleMatches = _ordersState.value.orderSaleMatches + cached
        )
        val (grouped, error) = withContext(Dispatchers.IO) {
            try {
                if (!isManagerReachableQuick(app)) return@withContext null to "Няма връзка с Мениджъра."
                val response = api.getOperations(
                    operationType = OperationType.ORDER,
                    dateFrom = LocalDate.now().minusDays(ORDER_LIST_PAST_DAYS).toString()
                )
                if (response.isSuccessful) groupOrdersByDocument(response.body().orEmpty()) to null
                else null to ApiErrorMessages.fromResponse(response)
            } catch (e: Exception) {
                null to "Грешка при зареждане: ${e.message}"
            }
        }
        _ordersState.value = _ordersState.value.copy(
            isLoading = false,
            error = error,
            groupedOrders = grouped ?: _ordersState.value.groupedOrders
        )
        if (grouped != null) syncSaleMatches(app, grouped.keys)
    }
}

/**
 * Чете документа наново от Мениджъра (детайлът го показва с последните данни) и проверява
 * продажбата по него. При грешка остава това, което вече е в списъка.
 */
fun OrdersViewModel.refreshOrderDocument(context: Context, documentNumber: Int) {
    val app = context.applicationContext
    viewModelScope.launch {
        val rows = withContext(Dispatchers.IO) {
            runCatching {
                api.getOperations(operationType = OperationType.ORDER, documentNumber = documentNumber)
                    .takeIf { it.isSuccessful }?.body()
            }.getOrNull()
        }?.filter { it.documentNumber == documentNumber }
        if (rows.isNullOrEmpty()) return@launch
        val s = _ordersState.value
        _ordersState.value = s.copy(groupedOrders = s.groupedOrders + groupOrdersByDocument(rows))
        syncSaleMatches(app, listOf(documentNumber))
    }
}

/** Редовете на продажбата saleId; при грешка празен списък. */
fun OrdersViewModel.loadSaleDocumentLines(saleId: Int, onResult: (List<OperationDTO>) -> Unit) {
    viewModelScope.launch {
        val lines = withContext(Dispatchers.IO) {
            runCatching {
                api.getOperations(operationType = OperationType.SALE, documentNumber = saleId)
                    .takeIf { it.isSuccessful }?.body().orEmpty()
                    .sortedWith(OperationIdComparator())
            }.getOrDefault(emptyList())
        }
        loadSaleDocumentLinesCallback(onResult, lines)
    }
}

/**
 * The offline queue as the list shows it. Partner names come from the loaded new-order data, or
 * from the offline copy when nothing is loaded; an unknown partner shows its number.
 */
private fun OrdersViewModel.pendingOrdersUi(app: Context): List<PendingOrderUi> {
    val pending = OfflineOrderRepository.get(app).pendingForSync()
    if (pending.isEmpty()) return emptyList()
    val partners = _newOrderState.value.partners
        .ifEmpty { readOfflineMasterData(app)?.partners.orEmpty() }
        .associateBy { it.id }
    return pending.map { p ->
        val first = p.rows.firstOrNull()
        val partnerId = first?.partnerId
        PendingOrderUi(
            id = p.id,
            partnerName = partnerId?.let { partners[it]?.company ?: "Партньор №$it" } ?: "-",
            date = first?.date?.take(10).orEmpty(),
            rowCount = p.rows.size,
            total = p.rows.sumOf { it.qtty * it.priceOut * (1.0 - it.discount / 100.0) },
            createdAtMs = p.createdAtMs,
            lastMessage = p.lastMessage
        )
    }
}
