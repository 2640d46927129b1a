/*
 * Runs the same gate check as the message variant. It uses a plain update-needed notice, and
 * returns a fixed "OK" text when no update is required.
 */
package com.lanlavo.orders.ui.viewmodel

import android.content.Context

import com.lanlavo.orders.update.AppUpdateGate
import com.lanlavo.orders.update.LicenseCheckOutcome

internal suspend fun checkLicenseGateOutcome(
    context: Context,
    onResult: (LicenseCheckOutcome) -> Unit
) {
    if (AppUpdateGate.isUpdateRequired(context)) {
        // Missing stored version keys fall back to code 0 and an empty version name.
        val p = AppUpdateGate.prefs(context)
        onResult(
            LicenseCheckOutcome.AppUpdateRequired(
                message = "Необходима е актуализация до ${AppUpdateGate.requiredVersionLabel(context)}.",
                requiredVersionCode = p.getInt("manager_required_app_version_code", 0),
                requiredVersionName = p.getString("manager_required_app_version_name", "") ?: ""
            )
        )
    } else onResult(LicenseCheckOutcome.Ok("OK"))
}
