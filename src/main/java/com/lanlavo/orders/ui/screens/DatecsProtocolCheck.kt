package com.lanlavo.orders.ui.screens

import android.content.Context

import com.lanlavo.orders.util.SettingsDiagnostics

import kotlinx.coroutines.withTimeoutOrNull

class DatecsProtocolCheck(
    private val context: Context,
    private val sel: PrinterEntry
) {
    suspend fun run(): SettingsDiagnostics.PrinterSetupResult {
        // Capped at 18 s; on timeout a failed result replaces null, so callers always get one.
        return withTimeoutOrNull(18_000L) {
            DatecsProtocolCheckCall(context, sel).run()
        } ?: SettingsDiagnostics.PrinterSetupResult(false, "Таймаут при Datecs проверка.")
    }
}
