/*
 * Runs the Datecs protocol-mode check for the selected printer's type and address;
 * DatecsProtocolCheck calls it on IO under an 18-second cap.
 */
package com.lanlavo.orders.ui.screens

import android.content.Context

import com.lanlavo.orders.util.SettingsDiagnostics

class DatecsProtocolCheckCall(
    private val context: Context,
    private val sel: PrinterEntry
) {
    suspend fun run(): SettingsDiagnostics.PrinterSetupResult {
        return SettingsDiagnostics.verifyDatecsProtocolMode(context, sel.type, sel.address)
    }
}
