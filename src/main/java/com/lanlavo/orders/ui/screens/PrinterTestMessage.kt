package com.lanlavo.orders.ui.screens

import android.content.Context

import com.lanlavo.orders.util.SettingsDiagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

class PrinterTestMessage(
    private val sel: PrinterEntry,
    private val context: Context
) {
    suspend fun run(): String {
        // Any type other than "BLUETOOTH" goes to the LAN test, which has no timeout here.
        if (sel.type != "BLUETOOTH") {
            return SettingsDiagnostics.testLanPrinter(sel.address, sel.name)
        }
        // Bluetooth test capped at 18 s; on expiry a timeout message replaces the null. The blocking
        // test runs outside the timeout's scope, so the wait for it can end.
        return withTimeoutOrNull(18_000L) {
            CoroutineScope(Dispatchers.IO).async { PrinterTestBluetoothCall(context, sel).run() }.await()
        } ?: "Таймаут при Bluetooth тест. Проверете принтера и DIP режима (Sw4)."
    }
}
