/*
 * Draws a group's name across the full row width, with a check mark in front when the shared
 * selected-group id equals this group's id.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanlavo.orders.data.model.PartnersGroupDTO

internal class GroupNameLabel(
    private val group: PartnersGroupDTO,
    private val selectedGroupId: MutableState<Int?>
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading selectedGroupId.value here makes this composable recompose when another group is
        // selected, which moves the check mark.
        Text(
            (if (selectedGroupId.value == group.id) "✓ " else "") + group.name,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
