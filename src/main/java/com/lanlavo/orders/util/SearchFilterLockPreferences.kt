/*
 * Stores whether the item picker's search filter stays locked, as one boolean in the shared app
 * preferences.
 */
package com.lanlavo.orders.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Флаг фиксации фильтра поиска в выборе номенклатуры.
 */
object SearchFilterLockPreferences {
    const val KEY_ENABLED = "item_picker_search_filter_locked"

    fun prefs(context: Context): SharedPreferences =
        AppUserPreferences.prefs(context)

    /**
     * An unset key reads as false, so the filter starts unlocked.
     */
    fun isLocked(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setLocked(context: Context, locked: Boolean) {
        // apply() saves in the background, but later reads already see the new value.
        prefs(context).edit().putBoolean(KEY_ENABLED, locked).apply()
    }
}
