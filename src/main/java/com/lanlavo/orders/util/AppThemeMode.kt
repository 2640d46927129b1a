/*
 * Maps the stored theme preference string to a theme choice; a missing key or unknown value falls
 * back to SYSTEM.
 */
package com.lanlavo.orders.util

import android.content.SharedPreferences

/**
 * prefValue is the string written to and compared against preferences; label is the text shown to
 * the user.
 */
enum class AppThemeMode(val prefValue: String, val label: String) {
    SYSTEM("system", "От устройството"),
    DARK("dark", "Тъмна"),
    LIGHT("light", "Светла"),
    ;

    companion object {
        const val PREF_APP_THEME_MODE = "app_theme_mode"

        fun fromPrefValue(value: String?): AppThemeMode =
            entries.firstOrNull { it.prefValue == value } ?: SYSTEM

        fun fromPrefs(prefs: SharedPreferences): AppThemeMode =
            fromPrefValue(prefs.getString(PREF_APP_THEME_MODE, null))
    }
}
