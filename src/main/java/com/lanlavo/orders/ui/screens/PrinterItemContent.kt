/*
 * Draws one row of a lazy printer list from a (name, address) pair looked up by index and writes
 * the choice into two shared MutableState holders. Tapping the row or its radio button stores both
 * values. The radio shows as selected when the stored address equals this row's address, so rows
 * that share an address all appear selected.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Ред от списъка с принтери: име и адрес, избор с докосване на реда или с радио бутона.
internal class PrinterItemContent(
    private val items: List<Pair<String, String>>,
    private val printerName: MutableState<String>,
    private val printerAddress: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The pair is destructured as name first, address second; an index outside items throws.
        val (name, addr) = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    printerName.value = name
                    printerAddress.value = addr
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the leftover width, so the radio button stays at
            // the right edge.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(name, fontWeight = FontWeight.Medium)
                Text(
                    addr,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            RadioButton(
                selected = printerAddress.value == addr,
                onClick = {
                    printerName.value = name
                    printerAddress.value = addr
                },
            )
        }
        // The divider is emitted after the Row, so it sits below every row, the last one included.
        HorizontalDivider()
    }
}
