/*
 * Shows a plus icon for a collapsed group and a minus icon for an expanded one, with no content
 * description.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class GroupExpandIcon(
    private val isExpanded: Boolean
) {

    @Composable
    operator fun invoke() {
        Icon(if (isExpanded) Icons.Default.Remove else Icons.Default.Add, contentDescription = null)
    }
}
