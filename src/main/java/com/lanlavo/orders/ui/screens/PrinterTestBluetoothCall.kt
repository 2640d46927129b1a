/*
 * Tests the selected Bluetooth printer with its resolved protocol and code page, and returns the
 * message that PrinterTestMessage caps at 18 seconds.
 */
package com.lanlavo.orders.ui.screens

import android.content.Context

import com.lanlavo.orders.util.SettingsDiagnostics

class PrinterTestBluetoothCall(
    private val context: Context,
    private val sel: PrinterEntry
) {
    suspend fun run(): String {
        return SettingsDiagnostics.testBluetoothPrinter(
            context, sel.address, resolvedProtocol(sel), resolvedCodePage(sel), sel.name
        )
    }
}
