package com.lanlavo.orders.update

/** Result of the licence check; MainActivity shows one navigation graph per outcome. */
sealed class LicenseCheckOutcome {
    /** No manager IP is stored yet: the settings screen comes first. */
    data object NeedsManagerSettings : LicenseCheckOutcome()

    data class Ok(val message: String) : LicenseCheckOutcome()

    data class AppUpdateRequired(
        val message: String,
        val requiredVersionCode: Int,
        val requiredVersionName: String,
    ) : LicenseCheckOutcome()

    data class LicenseBlocked(val message: String) : LicenseCheckOutcome()
}
