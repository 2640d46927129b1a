/*
 * Runs the printer test on the IO dispatcher, then writes its outcome into three Compose states:
 * the busy flag, a success flag and the message text.
 */
package com.lanlavo.orders.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrinterTestAction(
    private val sel: PrinterEntry,
    private val context: Context,
    private val printerTesting: MutableState<Boolean>,
    private val printerTestOk: MutableState<Boolean>,
    private val printerTestMessage: MutableState<String?>
) {
    suspend fun run() {
        val res = withContext(Dispatchers.IO) {
            PrinterTestMessage(sel, context).run()
        }
        // Cleared only once the result is in, so the busy flag covers the whole test.
        printerTesting.value = false
        // A successful test reports a message starting with "Свързано"
        printerTestOk.value = res.startsWith("Свързано")
        printerTestMessage.value = res
    }
}
