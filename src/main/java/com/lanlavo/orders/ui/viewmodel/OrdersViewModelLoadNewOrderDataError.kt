/*
 * Handles a failed new-order load by falling back to the offline cache when it is usable, and
 * otherwise shows the exception message as the error.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context

internal fun OrdersViewModel.loadNewOrderDataError(cached: OrdersViewModel.OfflineMasterData?, appContext: Context, e: Exception) {
                // The cache is used only when it exists and holds at least one item and at least
                // one partner; otherwise loading stops and the error text is set.
                if (cached != null && cached.items.isNotEmpty() && cached.partners.isNotEmpty()) {
                    applyCachedOfflineMasterToNewOrderState(
                        appContext = appContext,
                        cached = cached,
                        message = "Офлайн режим: заредени са последно получените данни."
                    )
                } else {
                    _newOrderState.value = _newOrderState.value.copy(
                        isLoading = false,
                        isSaving = false,
                        error = "Грешка при зареждане: ${e.message}"
                    )
                }
            }
