/*
 * Builds an update-required outcome from bootstrap data, copying the required version code and
 * name from the DTO together with the caller's message.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.data.model.MobileAppBootstrapDTO
import com.lanlavo.orders.update.LicenseCheckOutcome

internal suspend fun checkLicenseUpdateRequired(
    onResult: (LicenseCheckOutcome) -> Unit,
    message: String,
    mobile: MobileAppBootstrapDTO
) =
    onResult(
        LicenseCheckOutcome.AppUpdateRequired(
            message = message,
            requiredVersionCode = mobile.requiredVersionCode,
            requiredVersionName = mobile.requiredVersionName
        )
    )
