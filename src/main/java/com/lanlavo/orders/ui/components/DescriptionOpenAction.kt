/*
 * Zero-argument action that puts its bound item into the shared nullable description-panel state
 * and replaces any item already there.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.runtime.MutableState
import com.lanlavo.orders.data.model.ItemDTO

internal class DescriptionOpenAction(
    private val item: ItemDTO,
    private val descriptionPanelItem: MutableState<ItemDTO?>
) : () -> Unit {
    override fun invoke() {
        descriptionPanelItem.value = item
    }
}
