/*
 * Narrows store stock data to the allowed item ids and writes it into the new-order UI state in
 * one copy.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.StoreDTO

/**
 * Each map is keyed by item id. For example, with allowedItemIds {1, 2} and storeMapFull {1: 5.0,
 * 3: 2.0}, storeItems becomes {1: 5.0} when showQtty is true and empty when it is false.
 */
internal fun OrdersViewModel.applyStoreMaps(
    storeMapFull: Map<Int, Double>,
    storeGroupFull: Map<Int, Double>,
    storeGlobalFull: Map<Int, Double>,
    storeLotsByItemFull: Map<Int, List<StoreDTO>>,
    showQtty: Boolean,
    allowedItemIds: Set<Int>
) {
    // Quantity maps are cleared when quantities are hidden; lots are always kept for allowed items
    _newOrderState.value = _newOrderState.value.copy(
            storeItems = if (showQtty) storeMapFull.filterKeys { it in allowedItemIds } else emptyMap(),
            storeItemsGroup = if (showQtty) storeGroupFull.filterKeys { it in allowedItemIds } else emptyMap(),
            storeItemsGlobal = if (showQtty) storeGlobalFull.filterKeys { it in allowedItemIds } else emptyMap(),
            storeLotsByItem = storeLotsByItemFull.filterKeys { it in allowedItemIds }
        )
}
