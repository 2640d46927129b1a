/*
 * Prints the code-page calibration test on the printer selected by its type and address.
 */
package com.lanlavo.orders.ui.screens

import android.content.Context

import com.lanlavo.orders.util.SettingsDiagnostics

internal fun calibratePrinterCodePage(
    context: Context,
    sel: PrinterEntry,
): SettingsDiagnostics.PrinterSetupResult =
    SettingsDiagnostics.printCodePageCalibration(context, sel.type, sel.address)
