/*
 * Builds the per-index row content for a lazy partner search list, looking each partner up in
 * items by index. Each row stacks the company name above one row of optional details (code, VAT
 * id, city), followed by a divider. Tapping a row passes that partner to onPartnerSelected.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanlavo.orders.data.model.PartnerDTO

/**
 * Returns a lambda with the LazyItemScope.(index) shape that LazyListScope.items(count, ...) takes
 * for its content, so the list's count must equal items.size.
 */
internal fun PartnerSearchItemContent(
    items: List<PartnerDTO>,
    onPartnerSelected: (PartnerDTO) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val partner: PartnerDTO = items[index]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPartnerSelected(partner) }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = partner.company,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Null or blank codes show nothing, and the shown code is trimmed after the prefix
            // with no space, so " 123 " shows as "Код:123".
            partner.code
                ?.takeIf { value -> value.isNotBlank() }
                ?.let { code ->
                    Text(
                        text = "Код:${code.trim()}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

            // A null or blank VAT id is skipped entirely, so spacedBy adds no empty gap for it.
            partner.vatId
                ?.takeIf { value -> value.isNotBlank() && value.trim().isNotBlank() }
                ?.let { vatId ->
                    Text(
                        text = vatId.trim(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

            // City follows the same rule: skipped when null or blank, otherwise shown trimmed.
            partner.city
                ?.takeIf { value -> value.isNotBlank() && value.trim().isNotBlank() }
                ?.let { city ->
                    Text(
                        text = city.trim(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
        }
    }
    HorizontalDivider()
}
