package com.lanlavo.orders.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.lanlavo.orders.ui.viewmodel.OrderRow

/** Името на стоката в списъка с редовете на поръчката; дългите имена се съкращават. */
@Composable
fun SelectedRowHeadline(row: OrderRow) {
    Text(
        text = row.item.name,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
