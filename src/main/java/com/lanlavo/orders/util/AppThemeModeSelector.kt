/*
 * Shows one chip per theme mode and turns the chosen mode into a dark or light flag for theming.
 * The selector keeps no state of its own. It marks themeMode as selected and reports taps through
 * onThemeModeSelected. The caller must store the new mode and pass it back, or the highlighted
 * chip never changes.
 */
package com.lanlavo.orders.util

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AppThemeMode.resolveDarkTheme(): Boolean =
    when (this) {
        // SYSTEM follows the device's current dark-mode setting, read during composition.
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
    }

@Composable
fun AppThemeModeSelector(
    themeMode: AppThemeMode,
    onThemeModeSelected: (AppThemeMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        Text(
            text = "Тема",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // Horizontal scrolling keeps every chip reachable on narrow screens instead of squeezing
        // them.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips appear in enum declaration order, so adding or reordering entries changes this
            // row directly.
            AppThemeMode.entries.forEach { mode ->
                FilterChip(
                    selected = themeMode == mode,
                    onClick = { onThemeModeSelected(mode) },
                    label = { Text(mode.label) },
                )
            }
        }
    }
}
