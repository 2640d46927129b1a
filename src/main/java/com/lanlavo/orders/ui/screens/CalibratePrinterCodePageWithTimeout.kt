package com.lanlavo.orders.ui.screens

import android.content.Context

import com.lanlavo.orders.util.SettingsDiagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * If withTimeoutOrNull returns null after 45_000 ms (45 s), callers get a failed result, never
 * null. The blocking print runs outside the timeout's scope, so the wait for it can end.
 */
internal suspend fun calibratePrinterCodePageWithTimeout(
    context: Context,
    sel: PrinterEntry,
): SettingsDiagnostics.PrinterSetupResult =
    withTimeoutOrNull(45_000L) {
        CoroutineScope(Dispatchers.IO).async { calibratePrinterCodePage(context, sel) }.await()
    }
        ?: SettingsDiagnostics.PrinterSetupResult(
            false,
            "Таймаут при печат на теста за кирилица.",
        )
