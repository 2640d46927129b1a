/*
 * Picks the license outcome from the stored update gate. If a newer app version is required, it
 * reports update-required with a notice to download once the network is back. Otherwise it passes
 * the caller's message through as Ok.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context

import com.lanlavo.orders.update.AppUpdateGate
import com.lanlavo.orders.update.LicenseCheckOutcome

internal suspend fun checkLicenseGateMessage(
    context: Context,
    onResult: (LicenseCheckOutcome) -> Unit,
    msg: String
) {
    if (AppUpdateGate.isUpdateRequired(context)) {
        // The required version code and name come from these prefs. Missing keys give code 0 and
        // an empty name.
        val p = AppUpdateGate.prefs(context)
        onResult(
            LicenseCheckOutcome.AppUpdateRequired(
                message = "Няма връзка за теглене. При възстановяване на мрежата изтеглете версия ${AppUpdateGate.requiredVersionLabel(context)}.",
                requiredVersionCode = p.getInt("manager_required_app_version_code", 0),
                requiredVersionName = p.getString("manager_required_app_version_name", "") ?: ""
            )
        )
    } else onResult(LicenseCheckOutcome.Ok(msg))
}
