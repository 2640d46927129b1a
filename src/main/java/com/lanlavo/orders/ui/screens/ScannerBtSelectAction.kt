/*
 * Serves as the click callback for picking a Bluetooth scanner: it shows the chosen name and MAC
 * in Compose state, saves both to preferences, then closes the picker dialog.
 */
package com.lanlavo.orders.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import com.lanlavo.orders.util.ScannerPreferences

class ScannerBtSelectAction(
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
        // commit writes synchronously, so both keys are stored before the dialog closes.
        userPrefs.edit()
            .putString(ScannerPreferences.KEY_BT_NAME, name)
            .putString(ScannerPreferences.KEY_BT_ADDRESS, mac)
            .commit()
        showScannerBtDialog.value = false
    }
}
