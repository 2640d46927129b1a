/*
 * Runs the calibration print on the IO dispatcher, then copies its outcome into the screen's state
 * and clears busy; on success it preselects the first code page's calibrate mark and raises
 * showPick.
 */
package com.lanlavo.orders.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanlavo.orders.util.ThermalEscPosProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCodePageCalibration(
    context: Context,
    sel: PrinterEntry,
    busy: MutableState<Boolean>,
    ok: MutableState<Boolean>,
    message: MutableState<String>,
    pendingMark: MutableState<String>,
    showPick: MutableState<Boolean>,
) {
    // The timeout wrapper turns a 45 s timeout into a failed result, so r is never null.
    val r = withContext(Dispatchers.IO) { calibratePrinterCodePageWithTimeout(context, sel) }
    busy.value = false
    ok.value = r.ok
    message.value = r.message
    if (r.ok) {
        pendingMark.value = ThermalEscPosProfile.codePages.first().calibrateMark
        showPick.value = true
    }
}
