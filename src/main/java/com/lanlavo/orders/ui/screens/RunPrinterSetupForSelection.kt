/*
 * Runs the Datecs protocol check off the main thread and, only on success, rewrites the matching
 * printer entry with the Datecs protocol and CP1251 code page and saves the list; busy, ok and
 * message are updated in every case.
 */
package com.lanlavo.orders.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.google.gson.Gson
import com.lanlavo.orders.util.ThermalEscPosProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Извиква [DatecsProtocolCheck], на успех записва профил DATECS и код страница CP1251_DATECS в съответната [PrinterEntry] и [persistPrinters], после свършва busy и записва OK/съобщение.
 */
internal suspend fun runPrinterSetupForSelection(
    context: Context,
    sel: PrinterEntry,
    printers: SnapshotStateList<PrinterEntry>,
    userPrefs: SharedPreferences,
    gson: Gson,
    busy: MutableState<Boolean>,
    ok: MutableState<Boolean>,
    message: MutableState<String>,
) {
    val r =
        withContext(Dispatchers.IO) {
            DatecsProtocolCheck(context, sel).run()
        }
    if (r.ok) {
        // The entry is found by id rather than by reference, because entries are replaced through
        // copy() and sel may no longer be the stored object.
        val i = printers.indexOfFirst { it.id == sel.id }
        // If the printer was removed during the check, i is -1 and nothing is written, but the
        // success result is still reported.
        if (i >= 0) {
            printers[i] =
                printers[i].copy(
                    escPosProtocol = ThermalEscPosProfile.PROTOCOL_DATECS,
                    escPosCodePage = ThermalEscPosProfile.CP_1251_DATECS,
                )
            persistPrinters(userPrefs, gson, printers)
        }
    }
    // Busy is cleared only after the list is updated and saved, so the UI unlocks with the stored
    // settings already in place.
    busy.value = false
    ok.value = r.ok
    message.value = r.message
}
