package com.lanlavo.orders.ui.viewmodel

import android.content.SharedPreferences
import com.lanlavo.orders.update.LicenseCheckOutcome
import java.io.IOException
import java.time.LocalDate

/** How long a licence confirmed online still lets the app start without the manager. */
private const val CACHED_LICENSE_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

internal suspend fun notifyMissingAndroidId(onResult: (LicenseCheckOutcome) -> Unit) =
    onResult(LicenseCheckOutcome.LicenseBlocked("Устройството няма Android ID и не може да бъде регистрирано."))

/** The manager's own message, as it sent it. */
internal suspend fun notifyInvalidLicense(onResult: (LicenseCheckOutcome) -> Unit, message: String) =
    onResult(LicenseCheckOutcome.LicenseBlocked(message))

internal suspend fun notifyDeviceNotRegistered(onResult: (LicenseCheckOutcome) -> Unit) =
    onResult(LicenseCheckOutcome.LicenseBlocked("Устройството не е регистрирано в Мениджъра."))

/** Network failures only (refused, timed out, unknown host); a bad answer is not one. */
internal fun isLicenseConnectivityFailure(e: Exception): Boolean = e is IOException

/**
 * A licence confirmed online within the last 7 days whose stored expiry (if any) has not passed.
 */
internal fun canUseCachedLicense(prefs: SharedPreferences): Boolean {
    val lastOk = prefs.getLong("license_last_online_ok_ms", 0L)
    if (lastOk <= 0L) return false
    val age = System.currentTimeMillis() - lastOk
    if (age < 0 || age > CACHED_LICENSE_MAX_AGE_MS) return false
    val validUntil = prefs.getString("license_valid_until", "")?.trim().orEmpty()
    val expiry = runCatching { LocalDate.parse(validUntil.take(10)) }.getOrNull() ?: return true
    return !expiry.isBefore(LocalDate.now())
}
