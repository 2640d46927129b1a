package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import java.time.LocalDate
import java.time.temporal.ChronoUnit

private const val ORDER_DRAFT_KEY = "order_draft_json"

/** Започнатата поръчка в "app_settings", за да оцелее рестарт. */
private data class OrderDraft(
    val partnerId: Int?,
    val locationId: Int?,
    val rows: List<OrderRow>?,
    val note: String?,
    val documentDiscountPercent: Double?,
    val deliveryDate: String?
)

private fun draftPrefs(context: Context) =
    context.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

/** Записва черновата; поръчка без контрагент, редове и бележка изтрива черновата. */
fun OrdersViewModel.saveOrderDraft(context: Context) {
    val s = _newOrderState.value
    if (s.selectedPartner == null && s.selectedRows.isEmpty() && s.note.isBlank()) {
        clearOrderDraft(context)
        return
    }
    val draft = OrderDraft(
        partnerId = s.selectedPartner?.id,
        locationId = s.selectedLocation?.id,
        rows = s.selectedRows,
        note = s.note,
        documentDiscountPercent = s.documentDiscountPercent,
        deliveryDate = s.deliveryDate.toString()
    )
    draftPrefs(context).edit().putString(ORDER_DRAFT_KEY, Gson().toJson(draft)).apply()
}

fun OrdersViewModel.clearOrderDraft(context: Context) {
    draftPrefs(context).edit().remove(ORDER_DRAFT_KEY).apply()
}

/**
 * Връща черновата в поръчката. С контрагент или локация чака списъците да се заредят, за да ги
 * намери по id. Нечетима чернова се пренебрегва.
 */
suspend fun OrdersViewModel.restoreOrderDraft(context: Context) {
    val raw = draftPrefs(context).getString(ORDER_DRAFT_KEY, null)?.takeIf { it.isNotBlank() } ?: return
    val draft = runCatching { Gson().fromJson(raw, OrderDraft::class.java) }.getOrNull() ?: return
    val loaded = if (draft.partnerId != null || draft.locationId != null) {
        _newOrderState.first { !it.isLoading && (it.partners.isNotEmpty() || it.locations.isNotEmpty()) }
    } else {
        _newOrderState.value
    }
    val partner = loaded.partners.firstOrNull { it.id == draft.partnerId }
    _newOrderState.value = _newOrderState.value.copy(
        selectedPartner = partner,
        selectedRows = draft.rows.orEmpty(),
        note = draft.note.orEmpty(),
        documentDiscountPercent = draft.documentDiscountPercent ?: 0.0
    )
    // The stock of the draft's location loads again (the screen loads the partner's details).
    loaded.locations.firstOrNull { it.id == draft.locationId }
        ?.takeIf { it.id != _newOrderState.value.selectedLocation?.id }
        ?.let { selectLocation(it) }
    // The date is kept as days from today; a past date becomes today.
    draft.deliveryDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }?.let { date ->
        setDeliveryDaysOffset(ChronoUnit.DAYS.between(LocalDate.now(), date).toInt())
    }
}
