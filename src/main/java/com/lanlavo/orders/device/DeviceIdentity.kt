/*
 * Reads and normalizes the device's ANDROID_ID and builds a readable model label from build
 * fields. The ID comes back empty when it is missing, blank or the excluded shared value. The
 * install and device ids are both that same value; when it is non-empty it is also saved under
 * both preference keys, and an empty value leaves the stored keys unchanged.
 */
package com.lanlavo.orders.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale

private const val PREFS_NAME = "app_settings"

private const val KEY_INSTALL_ID = "install_id"

private const val KEY_DEVICE_ID = "device_id"

object DeviceIdentity {

    fun getAndroidId(context: Context): String {
        val raw = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim().orEmpty()

        if (raw.isBlank()) return ""
        // Известен дефектен ANDROID_ID, общ за много устройства
        if (raw.equals("9774d56d682e549c", ignoreCase = true)) return ""
        // Locale.US keeps lowercasing independent of the user's locale.
        return raw.lowercase(Locale.US)
    }

    fun getOrCreateInstallId(context: Context): String {
        val androidId = getAndroidId(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (androidId.isNotBlank()) {
            prefs.edit()
                .putString(KEY_INSTALL_ID, androidId)
                .putString(KEY_DEVICE_ID, androidId)
                .apply()
        }
        return androidId
    }

    fun getOrCreateDeviceId(context: Context): String = getOrCreateInstallId(context)

    fun getDeviceModelLabel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return when {
            manufacturer.isEmpty() && model.isEmpty() -> "Android устройство"
            // Avoids repeating the maker, for example manufacturer "Samsung" with model "SAMSUNG
            // SM-X" gives just "SAMSUNG SM-X".
            model.startsWith(manufacturer, ignoreCase = true) -> model
            manufacturer.isEmpty() -> model
            model.isEmpty() -> manufacturer
            else -> "$manufacturer $model"
        }
    }
}
