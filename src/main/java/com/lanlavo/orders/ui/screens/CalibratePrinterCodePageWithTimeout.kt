package com.lanlavo.orders.ui.screens

import android.content.Context

import com.lanlavo.orders.util.SettingsDiagnostics

import kotlinx.coroutines.withTimeoutOrNull

/**
 * If withTimeoutOrNull returns null after 45_000 ms (45 s), callers get a failed result, never
 * null.
 */
internal suspend fun calibratePrinterCodePageWithTimeout(
    context: Context,
    sel: PrinterEntry,
): SettingsDiagnostics.PrinterSetupResult =
    withTimeoutOrNull(45_000L) {
        calibratePrinterCodePage(context, sel)
    }
        ?: SettingsDiagnostics.PrinterSetupResult(
            false,
            "Таймаут при печат на теста за кирилица.",
        )
