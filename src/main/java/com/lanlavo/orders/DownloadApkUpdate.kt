/*
 * Downloads the update APK into cache, then starts its install, reporting progress and errors
 * through the two Compose states.
 */
package com.lanlavo.orders

import androidx.compose.runtime.MutableState

import com.lanlavo.orders.update.MobileAppUpdateInstaller

internal suspend fun downloadApkUpdate(
    activity: MainActivity,
    downloadBusy: MutableState<Boolean>,
    downloadError: MutableState<String?>,
) {
    downloadBusy.value = true
    downloadError.value = null
    val download = MobileAppUpdateInstaller.downloadApkToCache(activity)
    // Busy is cleared before the result is checked, so the flag resets on both success and
    // failure.
    downloadBusy.value = false
    download.onSuccess { apk ->
        if (!MobileAppUpdateInstaller.startInstall(activity, apk)) {
            downloadError.value =
                "Разрешете инсталиране от неизвестни източници за FastOrder (настройки на Android)."
        }
    }.onFailure { ex ->
        downloadError.value = ex.message ?: "Грешка при теглене"
    }
}
