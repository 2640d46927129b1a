/*
 * Suspending helper that hands the activity to the view model's bindContext.
 */
package com.lanlavo.orders

import com.lanlavo.orders.ui.viewmodel.OrdersViewModel

internal suspend fun bindViewModelContext(viewModel: OrdersViewModel, activity: MainActivity) {
    viewModel.bindContext(activity)
}
