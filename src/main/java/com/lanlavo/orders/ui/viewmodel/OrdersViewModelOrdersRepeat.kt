package com.lanlavo.orders.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.storedDiscountPercent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Редовете на документа стават редове на нова поръчка (в реда на id), с количеството, цената и
 * отстъпката от документа и черновата се записва с тях, така че екранът за нова поръчка ги
 * показва. Goods come from the loaded new-order data, else from the manager, else from the
 * offline copy; deleted or unknown goods are left out. The object is the screen's current one:
 * the new-order screen loads its stock itself when it opens.
 */
fun OrdersViewModel.repeatOrderFromDocument(
    context: Context,
    rows: List<OperationDTO>,
    @Suppress("UNUSED_PARAMETER") objectId: Int,
    onResult: (Boolean, String) -> Unit
) {
    val app = context.applicationContext
    viewModelScope.launch {
        val ordered = rows.sortedWith(OperationIdComparator())
            .filter { it.itemId != null && (it.quantity ?: 0.0) > 0.0 }
        val items = _newOrderState.value.items.ifEmpty {
            withContext(Dispatchers.IO) {
                runCatching { api.getItems().takeIf { it.isSuccessful }?.body() }.getOrNull().orEmpty()
                    .ifEmpty { readOfflineMasterData(app)?.items.orEmpty() }
            }
        }.filterNot { it.deleted }.associateBy { it.id }
        val newRows = ordered.mapNotNull { op ->
            items[op.itemId]?.let { item ->
                OrderRow(
                    item = item,
                    quantity = op.quantity ?: 0.0,
                    priceOut = op.priceOut ?: item.price ?: 0.0,
                    lineDiscountPercent = op.storedDiscountPercent(),
                    vatRatePercent = item.vatRatePercent ?: op.vatRate ?: 0.0
                )
            }
        }
        if (newRows.isEmpty()) {
            onResult(false, "Артикулите от поръчката не са намерени.")
            return@launch
        }
        _newOrderState.value = _newOrderState.value.copy(selectedRows = newRows, success = false, error = null)
        saveOrderDraft(app)
        val missing = ordered.size - newRows.size
        onResult(
            true,
            "Поръчката е повторена: ${newRows.size} реда." + if (missing > 0) " Липсващи артикули: $missing." else ""
        )
    }
}
