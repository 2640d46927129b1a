/*
 * Loads the cached offline master data into the new-order state, together with a fixed
 * offline-mode notice.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context

internal fun OrdersViewModel.loadNewOrderDataCached(appContext: Context, cached: OrdersViewModel.OfflineMasterData) {
        applyCachedOfflineMasterToNewOrderState(appContext, cached, "Офлайн режим: заредени са последно получените данни.")
    }
