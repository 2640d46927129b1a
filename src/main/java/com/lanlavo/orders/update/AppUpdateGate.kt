package com.lanlavo.orders.update

import android.content.Context
import android.content.SharedPreferences

/**
 * The app version that the manager requires, as the licence check stored it. The installed app is
 * version 1.30, code 55; any other required code blocks the app until it is installed.
 */
object AppUpdateGate {
    private const val INSTALLED_VERSION_CODE = 55
    private const val KEY_CODE = "manager_required_app_version_code"
    private const val KEY_NAME = "manager_required_app_version_name"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun isUpdateRequired(context: Context): Boolean {
        val code = prefs(context).getInt(KEY_CODE, 0)
        return code > 0 && code != INSTALLED_VERSION_CODE
    }

    /** "1.31 (56)", or only the code when no name was stored. */
    fun requiredVersionLabel(context: Context): String {
        val p = prefs(context)
        val code = p.getInt(KEY_CODE, 0)
        val name = p.getString(KEY_NAME, "")?.trim().orEmpty()
        return if (name.isEmpty()) "($code)" else "$name ($code)"
    }

    fun storeRequirement(prefs: SharedPreferences, code: Int, name: String) {
        prefs.edit().putInt(KEY_CODE, code).putString(KEY_NAME, name).apply()
    }

    fun clearRequirement(prefs: SharedPreferences) {
        prefs.edit().remove(KEY_CODE).remove(KEY_NAME).apply()
    }
}
