package com.lanlavo.orders.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.util.parseQtyExpression

/**
 * Adds [item] to the order. While the item is the selected one, the quantity, price and % fields
 * give the values (the quantity may be an expression such as 2*6); otherwise it goes in with 1 at
 * [itemPrice]. The line discount is kept within [maxLineDiscountPercent]. A quantity that is not a
 * positive number adds nothing. Afterwards the fields and the barcode choice are reset, and the
 * search is cleared unless the filter is locked.
 */
internal fun performQuickAdd(
    maxLineDiscountPercent: Double,
    onItemSelected: (ItemDTO, Double, Double, Double) -> Unit,
    addedMessage: MutableState<String>,
    selectedItem: MutableState<ItemDTO?>,
    quantity: MutableState<TextFieldValue>,
    price: MutableState<String>,
    lineDiscount: MutableState<String>,
    barcodeAmbiguousIds: MutableState<Set<Int>>,
    searchFilterLocked: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    item: ItemDTO,
    itemPrice: Double
) {
    val editing = selectedItem.value?.id == item.id
    val qty = if (editing) parseQtyExpression(quantity.value.text) ?: return else 1.0
    if (qty <= 0.0) return
    val unitPrice = if (editing) price.value.replace(',', '.').trim().toDoubleOrNull() ?: itemPrice else itemPrice
    val discount =
        if (editing) (lineDiscount.value.replace(',', '.').trim().toDoubleOrNull() ?: 0.0)
            .coerceIn(0.0, maxLineDiscountPercent.coerceAtLeast(0.0))
        else 0.0
    onItemSelected(item, qty, unitPrice, discount)
    addedMessage.value = "Добавено: ${item.name}"
    selectedItem.value = null
    quantity.value = TextFieldValue("")
    price.value = ""
    lineDiscount.value = ""
    barcodeAmbiguousIds.value = emptySet()
    if (!searchFilterLocked.value) searchQuery.value = ""
}
