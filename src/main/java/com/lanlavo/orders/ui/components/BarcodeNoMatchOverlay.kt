/*
 * Builds the message for a scanned barcode with no matching product and shows it as an
 * error-coloured card banner. The text from barcodeNoMatchMessageText puts the barcode on a second
 * line, and the overlay renders it as given. The caller owns the message: the card stays visible
 * until the caller passes null or blank, so onDismiss is where that state should be cleared.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Текст за сканиран баркод, за който няма намерена стока. */
fun barcodeNoMatchMessageText(barcode: String): String =
    "Няма стока за баркод:\n$barcode"

/**
 * Банер за несъвпаднал баркод; докосване го затваря. Картата не приема фокус.
 * При празно или липсващо съобщение не се показва нищо.
 */
@Composable
fun BarcodeNoMatchOverlay(
    message: String?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A whitespace-only message such as " " also returns early, so no card and no tap target are
    // composed.
    if (message.isNullOrBlank()) return
    Card(
        modifier = modifier
            .fillMaxWidth()
            .focusProperties { canFocus = false }
            .pointerInput(Unit) {
                // A tap anywhere on the card, including over the icon or text, calls onDismiss;
                // the card never hides itself.
                detectTapGestures { onDismiss() }
            },
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null contentDescription leaves the icon unannounced, so accessibility services
            // read only the message text.
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.error
            )
            Spacer(Modifier.width(10.dp))
            // After the blank check above, message is smart-cast to a non-null String here.
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
