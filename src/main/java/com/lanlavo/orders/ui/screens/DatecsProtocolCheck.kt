package com.lanlavo.orders.ui.screens

import android.content.Context

import com.lanlavo.orders.util.SettingsDiagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

class DatecsProtocolCheck(
    private val context: Context,
    private val sel: PrinterEntry
) {
    suspend fun run(): SettingsDiagnostics.PrinterSetupResult {
        // Capped at 18 s; on timeout a failed result replaces null, so callers always get one. The
        // blocking check runs outside the timeout's scope, so the wait for it can end.
        return withTimeoutOrNull(18_000L) {
            CoroutineScope(Dispatchers.IO).async { DatecsProtocolCheckCall(context, sel).run() }.await()
        } ?: SettingsDiagnostics.PrinterSetupResult(false, "Таймаут при Datecs проверка.")
    }
}
