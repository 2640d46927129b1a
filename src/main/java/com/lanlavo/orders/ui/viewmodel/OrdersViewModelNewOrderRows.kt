package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.LocationDTO
import java.time.LocalDate

/**
 * Добавя ред в края на поръчката. Отстъпката на реда се свежда до разрешената на потребителя,
 * ДДС ставката е тази на стоката.
 */
fun OrdersViewModel.addItemRow(item: ItemDTO, quantity: Double, priceOut: Double, lineDiscountPercent: Double) {
    val s = _newOrderState.value
    val row = OrderRow(
        item = item,
        quantity = quantity,
        priceOut = priceOut,
        lineDiscountPercent = lineDiscountPercent.coerceIn(0.0, allowedMaxDiscountPercent(s)),
        vatRatePercent = item.vatRatePercent ?: 0.0
    )
    _newOrderState.value = s.copy(selectedRows = s.selectedRows + row)
}

/** Сменя реда на [index]; отстъпката му се свежда до разрешената. Индекс извън реда не прави нищо. */
fun OrdersViewModel.updateRow(index: Int, row: OrderRow) {
    val s = _newOrderState.value
    if (index !in s.selectedRows.indices) return
    val fitted = row.copy(lineDiscountPercent = row.lineDiscountPercent.coerceIn(0.0, allowedMaxDiscountPercent(s)))
    _newOrderState.value = s.copy(
        selectedRows = s.selectedRows.mapIndexed { i, r -> if (i == index) fitted else r }
    )
}

/** Маха реда на [index]; индекс извън реда не прави нищо. */
fun OrdersViewModel.removeRow(index: Int) {
    val s = _newOrderState.value
    if (index !in s.selectedRows.indices) return
    _newOrderState.value = s.copy(selectedRows = s.selectedRows.filterIndexed { i, _ -> i != index })
}

/** Отстъпката на документа, сведена до разрешената на потребителя. */
fun OrdersViewModel.setDocumentDiscountPercent(percent: Double) {
    val s = _newOrderState.value
    _newOrderState.value = s.copy(
        documentDiscountPercent = OrdersViewModel.clampDocumentDiscountPercent(percent, allowedMaxDiscountPercent(s))
    )
}

fun OrdersViewModel.setNote(note: String) {
    _newOrderState.value = _newOrderState.value.copy(note = note)
}

/** Обектът, от който се изпълнява поръчката; наличността се презарежда за него. */
fun OrdersViewModel.selectLocation(location: LocationDTO) {
    _newOrderState.value = _newOrderState.value.copy(selectedLocation = location)
    reloadStoreForObject(location.id)
}

/** Доставка след [days] дни от днес (отрицателните се броят за 0). */
fun OrdersViewModel.setDeliveryDaysOffset(days: Int) {
    val d = days.coerceAtLeast(0)
    _newOrderState.value = _newOrderState.value.copy(
        deliveryDaysOffset = d,
        deliveryDate = LocalDate.now().plusDays(d.toLong())
    )
}

/** Дали датата на доставка остава и за следващата поръчка. */
fun OrdersViewModel.setApplyDeliveryDateToNextOrder(apply: Boolean) {
    _newOrderState.value = _newOrderState.value.copy(applyDeliveryDateToNextOrder = apply)
}
