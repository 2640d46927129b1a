/*
 * Pings the manager API and checks the reply text; on success or a server response it returns the
 * message extended with catalog device advice, otherwise the raw ping message.
 */
package com.lanlavo.orders.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanlavo.orders.util.SettingsDiagnostics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Пинг към мениджър API; при отговор от сървъра добавя съвет за каталога и попълва името на базата. */
internal suspend fun pingManagerAndAdvise(
    context: Context,
    managerIp: MutableState<String>,
    managerPort: MutableState<String>,
    managerDatabaseName: MutableState<String>,
): String {
    val pingMsg = SettingsDiagnostics.pingManagerApi(managerIp.value, managerPort.value, context)
    // Both outcomes are detected by matching literal Bulgarian substrings, so changing those texts
    // in SettingsDiagnostics changes which branch runs.
    val pingOk = pingMsg.contains("Връзката е ОК")
    val serverResponds = pingMsg.contains("Сървърът отговаря")
    return if (pingOk || serverResponds) {
        val (oneLine, dbName) =
            SettingsDiagnostics.appendCatalogDeviceAdvice(
                context,
                pingMsg,
                managerIp.value,
                managerPort.value,
            )
        // A null or blank name leaves the current database name in place.
        if (!dbName.isNullOrBlank()) {
            // The Compose state write is moved to the main dispatcher, since this function may run
            // on a background dispatcher.
            withContext(Dispatchers.Main) { managerDatabaseName.value = dbName }
        }
        oneLine
    } else {
        pingMsg
    }
}
