/*
 * Looks up goods by a scanned barcode and reports every outcome through onResult. Line breaks and
 * surrounding spaces are stripped before the API call. Blank input, request exceptions and
 * unsuccessful responses all give an empty list.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.util.GoodsVisibilityFilter

internal suspend fun findItemsByBarcode(barcode: String, onResult: (List<ItemDTO>) -> Unit, model: OrdersViewModel) {
    val resp = try {
        val clean = barcode.replace("\r", "").replace("\n", "").trim()
        if (clean.isEmpty()) {
            onResult(emptyList())
            return
        }
        model.api.getItems(barcode = clean)
    } catch (_: Exception) {
        onResult(emptyList())
        return
    }
    try {
        // Items in hidden new-order groups are dropped, while items with no group are kept. For
        // duplicate ids, the first item wins.
        val hiddenGroupIds = GoodsVisibilityFilter.hiddenGoodsGroupIds(model._newOrderState.value.itemGroups)
        val list = if (resp.isSuccessful) {
            (resp.body() ?: emptyList())
                .filter { !it.deleted }
                .distinctBy { it.id }
                .filter { it.groupId == null || it.groupId !in hiddenGroupIds }
        } else {
            emptyList()
        }
        onResult(list)
    } catch (_: Exception) {
        onResult(emptyList())
    }
}
