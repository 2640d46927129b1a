/*
 * Marks the new-order state as loading and clears saving and any earlier error.
 */
package com.lanlavo.orders.ui.viewmodel

internal fun OrdersViewModel.loadNewOrderDataReset() {
            _newOrderState.value = _newOrderState.value.copy(isLoading = true, isSaving = false, error = null)
        }
