/*
 * Draws a read-only card for an order that is kept on the device until it is sent, using only the
 * fields of one PendingOrderUi. The tertiary container colour sets it apart from the cards of
 * orders that have already been sent.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanlavo.orders.ui.viewmodel.PendingOrderUi
import java.util.Locale

/**
 * Карта на поръчка, която чака изпращане: партньор, дата, брой редове, сума и последната грешка.
 * It has no click: the order is still on the device and has no document number yet.
 */
@Composable
fun PendingOrderSummaryCard(order: PendingOrderUi) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text column takes all width left after the total, so a long partner name is cut
            // with an ellipsis instead of pushing the sum off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Чака изпращане",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
                Text(
                    order.partnerName,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // An empty date is shown as "-" so the line keeps its shape; for example, date ""
                // with rowCount 3 gives "- · 3 арт.".
                Text(
                    "${order.date.ifEmpty { "-" }} · ${order.rowCount} арт.",
                    style = MaterialTheme.typography.bodySmall
                )
                // A null or blank message adds no line, so a card with no error stays three lines
                // tall.
                order.lastMessage?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
            // Locale.US keeps a dot as the decimal separator whatever the device language is; for
            // example, a total of 7.5 prints as "7.50".
            Text(
                String.format(Locale.US, "%.2f", order.total),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
