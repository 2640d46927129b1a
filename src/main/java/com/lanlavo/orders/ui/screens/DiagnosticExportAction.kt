/*
 * Builds and shares a diagnostic export, then clears the exporting flag and puts any failure
 * message into Compose state.
 */
package com.lanlavo.orders.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

import com.lanlavo.orders.util.DiagnosticExport

class DiagnosticExportAction(
    private val activity: ComponentActivity,
    private val diagnosticExporting: MutableState<Boolean>,
    private val diagnosticExportError: MutableState<String?>
) {
    suspend fun run() {
        val result = DiagnosticExport.buildAndShare(activity)
        diagnosticExporting.value = false
        // A success sets null here, which clears an earlier error; a failure whose exception has
        // no message also sets null.
        diagnosticExportError.value = result.exceptionOrNull()?.message
    }
}
