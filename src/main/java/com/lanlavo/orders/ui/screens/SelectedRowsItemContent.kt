/*
 * Renders one selected order row as a tappable lazy list item: the lazy index picks a (rowIndex,
 * row) pair from items, and a tap reports that rowIndex through onPickRow. The headline comes from
 * SelectedRowHeadline, and below it a summary line shows number, code, quantity and measure.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.lanlavo.orders.ui.viewmodel.OrderRow
import java.util.Locale

class SelectedRowsItemContent(
    private val items: List<Pair<Int, OrderRow>>,
    private val onPickRow: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is the position in items, while rowIndex is the row's own index carried in the
        // pair.
        val (rowIndex, row) = items[index]
        // Keyed on onPickRow and rowIndex, so the click lambda is rebuilt only when either one
        // changes.
        val onClick = remember(onPickRow, rowIndex) { { onPickRow(rowIndex) } }
        ListItem(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onClick)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            headlineContent = {
                SelectedRowHeadline(row = row)
            },
            supportingContent = {
                val code = row.item.code.orEmpty()
                val qty = String.format(Locale.US, "%.3f", row.quantity)
                val measure = row.item.measure?.takeIf { it.isNotBlank() }
                Text(
                    text = buildString {
                        // rowIndex is zero-based and shown one-based, so rowIndex 0 reads №1.
                        append("№${rowIndex + 1}")
                        // A null or blank code is skipped, so no empty separator appears.
                        if (code.isNotBlank()) append(" · $code")
                        // The quantity uses three decimals in Locale.US, so 2.5 shows as 2.500
                        // with a dot on any device.
                        append(" · $qty")
                        if (measure != null) append(" $measure")
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
        )
    }
}
