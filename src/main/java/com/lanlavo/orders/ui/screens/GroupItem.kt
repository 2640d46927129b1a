package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.ui.components.GroupSelectAction

@Composable
fun LazyItemScope.GroupItem(
    index: Int,
    visibleGroups: List<GoodsGroupDTO>,
    allGroups: List<GoodsGroupDTO>,
    allItems: List<ItemDTO>,
    groupStack: MutableState<List<GoodsGroupDTO>>,
    searchQuery: MutableState<String>,
    selectedItem: MutableState<ItemDTO?>
) {
    val group = visibleGroups[index]
    // The group itself plus every group whose code starts with its code
    val idsInGroup =
        allGroups
            .filter { it.code.startsWith(group.code) }
            .map { it.id }
            .toSet() + group.id
    // Counts items in this group or any prefix-coded group, e.g. code "01" covers "0105" but not
    // "02".
    val count = allItems.count { item -> item.groupId in idsInGroup }

    // Entering pushes the group and resets search and selection (GroupSelectAction).
    GroupRow(group.name, count, remember(group) { GroupSelectAction(group, groupStack, searchQuery, selectedItem) })
}
