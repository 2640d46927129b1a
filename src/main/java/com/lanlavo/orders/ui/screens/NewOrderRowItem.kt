/*
 * Composes one order row for a lazy list. It looks up the entry by its list position and registers
 * a bring-into-view requester for the row. It then builds a card from the current UI state. The
 * shown number follows the list position, while the requester registration and the edit and remove
 * actions use the entry's original index.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.lanlavo.orders.ui.viewmodel.NewOrderUiState
import com.lanlavo.orders.ui.viewmodel.OrderRow
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel

/**
 * Ряд позиции в списке строк заказа (на вью) с аргументами.
 */
class NewOrderRowItem(
    private val items: List<Triple<Int, OrderRow, String?>>,
    private val selectedRowBringIntoView: SnapshotStateMap<Int, BringIntoViewRequester>,
    private val partnerMarkers: Map<Int, Int>,
    private val viewModel: OrdersViewModel,
    private val state: State<NewOrderUiState>,
    private val editRowIndex: MutableState<Int?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, indexInList: Int) {
        val entry = items[indexInList]
        // The first Triple component, originalIndex, keys the requester registration and the edit
        // and remove actions. The list position is used only for the displayed number.
        val (originalIndex, row) = entry
        // Keying on both item id and original index ties the remembered requester and actions to
        // the row itself rather than to its slot in the list.
        key(row.item.id, originalIndex) {
            val bringIntoViewRequester = remember { BringIntoViewRequester() }
            val bringIntoViewAction = remember(originalIndex, bringIntoViewRequester) {
                SelectRowBringIntoViewAction(selectedRowBringIntoView, originalIndex, bringIntoViewRequester)
            }
            // Runs the registration action after every successful composition of this row.
            SideEffect(bringIntoViewAction)
            Box(modifier = Modifier.bringIntoViewRequester(bringIntoViewRequester)) {
            // Numbering starts at 1 and follows the visible position, so indexInList 0 shows as
            // row 1.
            val rowNumber = indexInList + 1
            val docPercent = state.value.documentDiscountPercent
            // Users with free-price rights get a 100% cap. For everyone else the state's
            // maxDiscountPercent applies, for example 15.0.
            val maxDiscountPercent = if (OrdersViewModel.hasFreePriceRights(state.value.currentUserLevel)) 100.0 else state.value.maxDiscountPercent
            val allowEditPrice = state.value.allowEditSalePrice
            val showCostPrices = state.value.showCostPrices
            val partnerMarker = partnerMarkers[row.item.id]
            // Remembered per original index, so the card gets the same callbacks across
            // recompositions unless that index changes.
            val onEdit = remember(originalIndex) { EditRowIndexAction(originalIndex, editRowIndex) }
            val onRemove = remember(viewModel, originalIndex) { RemoveRowAction(viewModel, originalIndex) }
            NewOrderRowCard(
                rowNumber = rowNumber,
                row = row,
                documentDiscountPercent = docPercent,
                maxDiscountPercent = maxDiscountPercent,
                allowEditPrice = allowEditPrice,
                showCostPrices = showCostPrices,
                partnerMarker = partnerMarker,
                onEdit = onEdit,
                onRemove = onRemove
            )
            }
        }
    }
}
