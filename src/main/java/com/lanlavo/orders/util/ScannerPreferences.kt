/*
 * Holds the preference keys and mode values for barcode input and resolves the current input mode.
 * getMode reads the shared app preferences first, then the legacy settings store, and finally
 * falls back to manual entry without a scanner; the mode it finds is not written back to either
 * store.
 */
package com.lanlavo.orders.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Режим ввода штрихкода.
 *
 * - [MODE_BUILTIN] — встроенный сканер.
 * - [MODE_BLUETOOTH] — Bluetooth-сканер.
 * - [MODE_CAMERA] — камера.
 * - [MODE_NONE] — поле ввода ручное, без сканера.
 */
object ScannerPreferences {
    const val MODE_BUILTIN = "builtin"
    const val MODE_BLUETOOTH = "bluetooth"
    const val MODE_CAMERA = "camera"
    const val MODE_NONE = "none"

    const val KEY_MODE = "scanner_input_mode"
    const val KEY_BT_ADDRESS = "scanner_bt_address"
    const val KEY_BT_NAME = "scanner_bt_name"
    const val KEY_DEFAULT_QTY_ONE = "scanner_default_qty_one"

    fun defaultMode(): String =
        MODE_NONE

    fun prefs(context: Context): SharedPreferences =
        AppUserPreferences.prefs(context)

    fun getMode(context: Context): String {
        // A stored value is returned as is, even if it matches none of the MODE_ constants.
        val current = prefs(context).getString(KEY_MODE, null)
        if (current != null) return current
        // Запасное чтение из legacy-хранилища.
        val legacy = AppUserPreferences.legacyAppSettings(context).getString(KEY_MODE, null)
        if (legacy != null) return legacy
        return defaultMode()
    }
}
