package com.lanlavo.orders.ui.viewmodel

import android.content.Context

/**
 * Called when a network comes back (NetworkSyncCallback, on a ConnectivityManager thread): reloads
 * the master data for the stored object and user, so the state and the offline cache are fresh
 * again. Nothing happens before the licence gate was passed (no bound context), nor while a load
 * or a save runs, since the load's reset would clear their flags.
 */
internal fun OrdersViewModel.requestSilentMasterRefreshIfIdle(context: Context) {
    if (appContext == null) return
    val s = _newOrderState.value
    if (s.isLoading || s.isSaving) return
    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    // The same fallbacks MainActivity hands to the new-order screen.
    loadNewOrderData(context.applicationContext, prefs.getInt("object_id", -1), prefs.getInt("user_id", 1))
}
