/*
 * Turns a list index into one picker row by merging the item with the current order, selection,
 * markers and store stock, then passing it all to ItemRow. The flags and stock figures are worked
 * out again on each composition. Click actions are remembered per item, so they keep the same
 * identity across recompositions. The actions are handed the shared mutable picker state
 * (selection, quantity, price, discount and search), so the whole picker reads the same holders
 * they receive.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.StoreDTO
import com.lanlavo.orders.ui.components.DescriptionOpenAction
import com.lanlavo.orders.ui.components.FavoriteAddAction
import com.lanlavo.orders.ui.components.QuantityResetAction
import com.lanlavo.orders.ui.components.QuickAddAction
import com.lanlavo.orders.ui.viewmodel.OrderRow
import com.lanlavo.orders.util.StoreQuantityRules

// Rendered for each item of the picker's lazy list.
class ItemPickerItemContent(
    private val items: List<ItemDTO>,
    private val selectedRows: List<OrderRow>,
    private val itemMarkers: Map<Int, Int>,
    private val quickAddEnabled: Boolean,
    private val maxLineDiscountPercent: Double,
    private val onItemSelected: (ItemDTO, Double, Double, Double) -> Unit,
    private val lotsSupported: Boolean,
    private val storeLotsByItem: Map<Int, List<StoreDTO>>,
    private val showAvailableQuantities: Boolean,
    private val storeItems: Map<Int, Double>,
    private val onAddFavorite: (ItemDTO, (Boolean, String) -> Unit) -> Unit,
    private val effectivePriceGroup: Int,
    private val lastPrices: Map<Int, Double>,
    private val selectedItem: MutableState<ItemDTO?>,
    private val addedMessage: MutableState<String>,
    private val quantity: MutableState<TextFieldValue>,
    private val price: MutableState<String>,
    private val lineDiscount: MutableState<String>,
    private val barcodeAmbiguousIds: MutableState<Set<Int>>,
    private val searchFilterLocked: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val onlyAvailable: MutableState<Boolean>,
    private val showLots: MutableState<Boolean>,
    private val descriptionPanelItem: MutableState<ItemDTO?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val item = items[index]
        val itemPrice = getItemPrice(effectivePriceGroup, lastPrices, item)
        // Matches on id, so an empty selectedRows gives false.
        val inOrder      = selectedRows.any { it.item.id == item.id }
        // A null selection never matches.
        val isSelected   = selectedItem.value?.id == item.id
        val marker       = itemMarkers[item.id]
        // countable ignores the global switch, but quickAdd needs both; with quickAddEnabled
        // false, a countable item gives quickAdd false and countable true.
        val quickAdd     = quickAddEnabled && isQuickAddActiveForItem(item)
        val countable    = isQuickAddActiveForItem(item)
        // Rebuilt only when a key changes; the shared MutableState holders are not keys because
        // the same objects are passed each time.
        val onSelect      = remember(maxLineDiscountPercent, onItemSelected, item, itemPrice) { QuickAddAction(item, itemPrice, maxLineDiscountPercent, onItemSelected, addedMessage, selectedItem, quantity, price, lineDiscount, barcodeAmbiguousIds, searchFilterLocked, searchQuery) }
        // Lots appear only when onlyAvailable, showLots and lotsSupported are all true; a missing
        // entry gives an empty list, and a null lot quantity is checked as 0.0.
        val lots =
            if (!onlyAvailable.value || !showLots.value || !lotsSupported) emptyList()
            else storeLotsByItem[item.id].orEmpty().filter { StoreQuantityRules.isMeaningful(it.quantity ?: 0.0) }
        // Null hides the figure; an item missing from storeItems is formatted as 0.0.
        val availQty =
            if (!showAvailableQuantities) null else StoreQuantityRules.forDisplay(storeItems[item.id] ?: 0.0)
        val onAddFav      = remember(onAddFavorite, item) { FavoriteAddAction(onAddFavorite, item, addedMessage) }
        val onDescription = remember(item) { DescriptionOpenAction(item, descriptionPanelItem) }
        // Keyed on itemPrice too, so a price change rebuilds the reset action with the new price.
        val onEdit        = remember(item, itemPrice) { QuantityResetAction(item, itemPrice, selectedItem, price, quantity, lineDiscount) }
        ItemRow(item, isSelected, inOrder, marker, quickAdd, countable, onSelect, lots, availQty, itemPrice, onAddFav, onDescription, onEdit)
    }
}
