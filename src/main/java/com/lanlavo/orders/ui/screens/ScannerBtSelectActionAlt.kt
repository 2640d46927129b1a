package com.lanlavo.orders.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

/**
 * Same steps as ScannerBtSelectAction: set UI state, save name and address, close the dialog.
 */
class ScannerBtSelectActionAlt(
    private val name: String,
    private val mac: String,
    private val userPrefs: SharedPreferences,
    private val scannerBtName: MutableState<String>,
    private val scannerBtAddress: MutableState<String>,
    private val showScannerBtDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scannerBtName.value = name
        scannerBtAddress.value = mac
        // Synchronous commit so both keys are stored before the dialog closes.
        userPrefs.edit()
            .putString("scanner_bt_name", name)
            .putString("scanner_bt_address", mac)
            .commit()
        showScannerBtDialog.value = false
    }
}
