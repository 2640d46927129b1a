/*
 * Finds which runtime permissions the app needs at startup but does not yet hold, and requests
 * them when the composable first enters composition. missing() builds the list, adds the Bluetooth
 * permissions only on Android 12 and later, and keeps those not granted. The composable launches
 * the system dialog with that array; its result callback is empty, so a refusal is neither retried
 * nor reported.
 */
package com.lanlavo.orders.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** Разрешения для запуска приложения, которые ещё не выданы (камера, состояние телефона, Bluetooth). */
object StartupRuntimePermissions {

    fun missing(context: Context): Array<String> {
        val required = mutableListOf<String>(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
        )
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist as runtime permissions only from API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            required.add(Manifest.permission.BLUETOOTH_CONNECT)
            required.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        return required.filter { perm ->
            ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
    }
}

/** Запрос недостающих разрешений при первой композиции. */
@Composable
fun RequestStartupRuntimePermissions() {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }
    // Keyed on Unit, the effect runs once each time the composable enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        val missing = StartupRuntimePermissions.missing(context)
        // When everything is granted the array is empty and no dialog is shown.
        if (missing.isNotEmpty()) launcher.launch(missing)
    }
}
