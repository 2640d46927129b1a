/*
 * Wraps content in MaterialTheme, using the default Material3 dark colour scheme when the chosen
 * mode resolves to dark and the light one otherwise.
 */
package com.lanlavo.orders.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.lanlavo.orders.util.AppThemeMode
import com.lanlavo.orders.util.resolveDarkTheme

/** Material3 light or dark colours for the chosen theme mode. */
@Composable
fun MicroinvestOrdersTheme(
    appTheme: AppThemeMode,
    content: @Composable () -> Unit,
) {
    // Only the colour scheme is set here, so typography and shapes keep the MaterialTheme
    // defaults.
    MaterialTheme(
        colorScheme = if (appTheme.resolveDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
