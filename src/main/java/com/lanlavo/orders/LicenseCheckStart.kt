/*
 * Starts the view model's license check unless the gate is skipped, storing the reported outcome
 * in Compose state.
 */
package com.lanlavo.orders

import androidx.compose.runtime.MutableState

import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.update.LicenseCheckOutcome

internal suspend fun licenseCheckStart(
    skipLicenseGate: Boolean,
    viewModel: OrdersViewModel,
    activity: MainActivity,
    licenseOutcome: MutableState<LicenseCheckOutcome?>,
) {
    // Skipping leaves the outcome state untouched.
    if (skipLicenseGate) return
    viewModel.checkLicense(context = activity) { outcome ->
        licenseOutcome.value = outcome
    }
}
