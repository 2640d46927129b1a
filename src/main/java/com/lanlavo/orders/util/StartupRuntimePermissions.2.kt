package com.lanlavo.orders.util

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

/** Запрос недостающих разрешений при первой композиции. */
@Composable
fun RequestStartupRuntimePermissions() {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }
    // Keyed on Unit, so the check runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        val missing = StartupRuntimePermissions.missing(context)
        // Nothing is launched when all are granted; the empty result callback ignores denials.
        if (missing.isNotEmpty()) launcher.launch(missing)
    }
}
