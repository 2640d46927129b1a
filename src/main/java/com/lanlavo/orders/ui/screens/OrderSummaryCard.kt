package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.lineNetTotal
import com.lanlavo.orders.ui.viewmodel.OrderSaleMatchSnapshot
import com.lanlavo.orders.util.QtyMatchStatusIcon
import com.lanlavo.orders.util.QtyMatchTick
import com.lanlavo.orders.util.qtyMatchTickForOrderSaleLevel
import java.util.Locale

/** One row of an order document, as the list groups them under the document number. */
typealias OrderBundle = OperationDTO

/**
 * Карта на една поръчка в списъка: номер, партньор, дата, брой редове и сума (без ДДС, както в
 * детайла), и отметката за съвпадение с продажбата. The title colours follow the detail screen:
 * a transformed order in the error colour, a source document in the primary one.
 */
@Composable
fun OrderSummaryCard(
    orderId: Int,
    bundles: List<OrderBundle>,
    saleMatch: OrderSaleMatchSnapshot?,
    onClick: () -> Unit
) {
    val first = bundles.firstOrNull()
    val titleColor = when {
        first?.orderTransformed == 1 -> MaterialTheme.colorScheme.error
        first?.srcDocId == 1 -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurface
    }
    val total = bundles.sumOf { it.lineNetTotal() }
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Поръчка #$orderId",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = titleColor
                )
                Text(
                    first?.partnerName ?: "-",
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${first?.date?.take(10) ?: "-"} · ${bundles.size} арт.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                String.format(Locale.US, "%.2f", total),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
            // No match yet takes the same empty slot as NoSale, so the totals stay aligned.
            QtyMatchStatusIcon(saleMatch?.let { qtyMatchTickForOrderSaleLevel(it.matchLevel) } ?: QtyMatchTick.None)
        }
    }
}
