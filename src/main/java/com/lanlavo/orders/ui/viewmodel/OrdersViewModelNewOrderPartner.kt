package com.lanlavo.orders.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PaymentDTO
import com.lanlavo.orders.data.model.toPartnerItemMarkerMaps
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Избира контрагента на поръчката (null го премахва). Отстъпката на документа става неговата
 * отстъпка в границите на потребителя; маркерите, последните цени и салдото на предишния се
 * изчистват и се зареждат за новия.
 */
fun OrdersViewModel.selectPartner(partner: PartnerDTO?) {
    val s = _newOrderState.value
    _newOrderState.value = s.copy(
        selectedPartner = partner,
        documentDiscountPercent = OrdersViewModel.clampDocumentDiscountPercent(
            partner?.discount ?: 0.0,
            allowedMaxDiscountPercent(s)
        ),
        lastPrices = emptyMap(),
        partnerItemMarkers = emptyMap(),
        partnerItemQuantities = emptyMap(),
        partnerBalance = 0.0,
        partnerBalanceOverdue = false
    )
    if (partner != null) loadPartnerDetails(partner)
}

/**
 * Маркерите на стоките (71 любима, 72 задължителна), последните цени от поръчките и салдото с
 * просрочието на контрагента. Всяка част, която не се зареди, остава празна. Отговор за
 * контрагент, който вече не е избран, се пренебрегва.
 */
fun OrdersViewModel.loadPartnerDetails(partner: PartnerDTO) {
    viewModelScope.launch {
        val markers = loadPartnerPart { api.getPartnerItemMarkers(partner.id).newOrderBody().toPartnerItemMarkerMaps() }
        val lastPrices = loadPartnerPart {
            api.getLastPricesForPartner(partner.id, OperationType.ORDER).newOrderBody()
                .associate { it.goodId to it.priceOut }
        }
        val payments = loadPartnerPart {
            api.getPayments(operationType = OperationType.SALE, partnerId = partner.id).newOrderBody()
        }
        val s = _newOrderState.value
        if (s.selectedPartner?.id != partner.id) return@launch
        val (balance, overdue) = partnerBalanceOf(payments.orEmpty(), partner.paymentDays, LocalDate.now())
        _newOrderState.value = s.copy(
            partnerItemMarkers = markers?.first ?: s.partnerItemMarkers,
            partnerItemQuantities = markers?.second ?: s.partnerItemQuantities,
            lastPrices = lastPrices ?: s.lastPrices,
            partnerBalance = balance,
            partnerBalanceOverdue = overdue
        )
    }
}

private suspend fun <T> loadPartnerPart(block: suspend () -> T): T? =
    try {
        withContext(Dispatchers.IO) { block() }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

/**
 * Салдо = сборът на неплатените остатъци (сума − платено). Просрочено е, когато неплатен остатък
 * над 0.005 е с падеж преди днес; без падеж той е датата на документа плюс дните за плащане.
 */
internal fun partnerBalanceOf(payments: List<PaymentDTO>, paymentDays: Int, today: LocalDate): Pair<Double, Boolean> {
    var balance = 0.0
    var overdue = false
    payments.forEach { p ->
        val open = (p.amount ?: 0.0) - (p.paid ?: 0.0)
        balance += open
        if (open > 0.005) {
            val due = p.endDate?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                ?: p.date?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    ?.plusDays(paymentDays.toLong())
            if (due != null && due.isBefore(today)) overdue = true
        }
    }
    return Math.round(balance * 100.0) / 100.0 to overdue
}
