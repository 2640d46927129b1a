/*
 * Renders a fixed integer count as a plain text label inside a row.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BadgeCount(
    private val count: Int
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        Text(count.toString())
    }
}
