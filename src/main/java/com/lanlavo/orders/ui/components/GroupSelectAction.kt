/*
 * Adds the group to the stack state and clears the search query and the selected item, so the new
 * level starts with no filter or selection.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.runtime.MutableState
import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO

internal class GroupSelectAction(
    private val group: GoodsGroupDTO,
    private val groupStack: MutableState<List<GoodsGroupDTO>>,
    private val searchQuery: MutableState<String>,
    private val selectedItem: MutableState<ItemDTO?>
) : () -> Unit {
    override fun invoke() {
        // Builds a new list instead of changing the old one, so the state sees a new value; a
        // group already in the stack is added again.
        groupStack.value = groupStack.value + group
        searchQuery.value = ""
        selectedItem.value = null
    }
}
