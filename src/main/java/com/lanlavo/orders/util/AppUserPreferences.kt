/*
 * Keeps user settings in their own private SharedPreferences file and copies chosen values from
 * the legacy "app_settings" file into it until a flag in the new file records that the copy was
 * done. ensureOnAppStart should run before code reads values that may still be only in the old
 * file. Every write here uses commit, which blocks until the result is written.
 */
package com.lanlavo.orders.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Пользовательские настройки приложения в отдельном файле SharedPreferences.
 * При первом запуске значения переносятся из прежнего файла "app_settings".
 */
object AppUserPreferences {
    const val PREFS_NAME = "fastorder_user_settings"
    private const val KEY_MIGRATED_FROM_APP_SETTINGS = "migrated_from_app_settings_v1"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun legacyAppSettings(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun ensureOnAppStart(context: Context) {
        migrateFromAppSettingsIfNeeded(context)
    }

    private val EXACT_KEYS_TO_MIGRATE = listOf(
        "scanner_input_mode",
        "scanner_bt_address",
        "scanner_bt_name",
        "scanner_default_qty_one",
        "item_picker_search_filter_locked",
        "app_theme_mode",
        "print_order_enabled",
        "default_printer_id",
        "saved_printers_json"
    )

    /**
     * Exact keys keep their stored type, but prefix-matched keys are copied only when they hold a
     * Boolean or a String. The done flag goes into the same editor, so it is saved in one commit
     * with the copied values.
     */
    private fun migrateFromAppSettingsIfNeeded(context: Context) {
        val dst = prefs(context)
        // Later starts return here, so values written to the new file are never overwritten by old
        // ones.
        if (dst.getBoolean(KEY_MIGRATED_FROM_APP_SETTINGS, false)) return
        val src = legacyAppSettings(context)
        val e = dst.edit()
        EXACT_KEYS_TO_MIGRATE.forEach { key -> copyKey(src, e, key) }
        // Ключи черновиков позиции и авто-количества переносятся по префиксу
        src.all.forEach { (key, value) ->
            if (key.startsWith("op_mi_draft_") || key.startsWith("op_auto_qty_one_")) {
                // Values of any other type under these prefixes are skipped without notice.
                when (value) {
                    is Boolean -> e.putBoolean(key, value)
                    is String -> e.putString(key, value)
                }
            }
        }
        e.putBoolean(KEY_MIGRATED_FROM_APP_SETTINGS, true).commit()
    }

    private fun copyKey(src: SharedPreferences, e: SharedPreferences.Editor, key: String) {
        // Absent keys are skipped, so the new file gets no entry at all rather than a default; a
        // Set<String> value matches no branch and is not copied.
        if (!src.contains(key)) return
        when (val value = src.all[key]) {
            is String -> e.putString(key, value)
            is Boolean -> e.putBoolean(key, value)
            is Int -> e.putInt(key, value)
            is Long -> e.putLong(key, value)
            is Float -> e.putFloat(key, value)
        }
    }

    fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).commit()
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).commit()
    }
}
