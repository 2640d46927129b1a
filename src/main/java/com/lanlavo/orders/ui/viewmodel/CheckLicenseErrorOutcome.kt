/*
 * Reports any exception as a blocked license, putting the exception message after a fixed error
 * prefix.
 */
package com.lanlavo.orders.ui.viewmodel

import com.lanlavo.orders.update.LicenseCheckOutcome

internal suspend fun checkLicenseErrorOutcome(
    onResult: (LicenseCheckOutcome) -> Unit,
    e: Exception
) = onResult(LicenseCheckOutcome.LicenseBlocked("Грешка: ${e.message}"))
