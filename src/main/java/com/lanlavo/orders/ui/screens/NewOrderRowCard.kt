package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.ui.viewmodel.OrderRow
import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import java.util.Locale

/** Количество без излишни нули: 6.0 става "6", 2.5 остава "2.5" (до три знака). */
internal fun formatOrderQty(qty: Double): String =
    if (qty == Math.floor(qty) && !qty.isInfinite()) qty.toLong().toString()
    else String.format(Locale.US, "%.3f", qty).trimEnd('0').trimEnd('.')

/**
 * Карта на един ред от поръчката: номер, стока, количество × цена = сума след отстъпката
 * (редът плюс документът, в границите на потребителя), маркерът на контрагента и доставната
 * цена, когато е разрешена. Докосване отваря реда за промяна, кошчето го маха.
 */
@Composable
fun NewOrderRowCard(
    rowNumber: Int,
    row: OrderRow,
    documentDiscountPercent: Double,
    maxDiscountPercent: Double,
    allowEditPrice: Boolean,
    showCostPrices: Boolean,
    partnerMarker: Int?,
    onEdit: () -> Unit,
    onRemove: () -> Unit
) {
    val discount = OrdersViewModel.effectiveDiscountPercent(documentDiscountPercent, row.lineDiscountPercent, maxDiscountPercent)
    val total = row.quantity * row.priceOut * (1.0 - discount / 100.0)
    val measure = row.item.measure?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onEdit)
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "$rowNumber. ${row.item.name}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "${formatOrderQty(row.quantity)}$measure × " +
                            "${String.format(Locale.US, "%.2f", row.priceOut)} = ${String.format(Locale.US, "%.2f", total)}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The lock tells the user that the sale price cannot be changed here.
                    if (!allowEditPrice) {
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = "Цената не може да се променя",
                            modifier = Modifier.padding(start = 4.dp).size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                val details = buildList {
                    row.item.code?.takeIf { it.isNotBlank() }?.let { add("Код: $it") }
                    if (discount > 0.0) add("Отстъпка: ${discountToEditString(discount)}%")
                    if (showCostPrices) row.item.priceIn?.let { add("Доставна: ${String.format(Locale.US, "%.2f", it)}") }
                }
                if (details.isNotEmpty()) {
                    Text(
                        text = details.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                row.lineNote?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                when (partnerMarker) {
                    OperationType.MANDATORY -> Text(
                        "Задължителен артикул",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error
                    )
                    OperationType.FAVORITE -> Text(
                        "★ Любим артикул",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.Delete, contentDescription = "Изтрий реда")
            }
        }
    }
}
