/*
 * Downloads the update APK from the manager over HTTP into the app's cache and hands it to the
 * system package installer. downloadApkToCache reads the manager address and port from
 * "app_settings", fetches /api/mobile-app/apk with the shared OkHttp client and returns the saved
 * file inside a Result. startInstall then takes that file, turns it into a content URI through the
 * app's FileProvider and opens it with an ACTION_VIEW intent.
 */
package com.lanlavo.orders.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.lanlavo.orders.data.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

/** Downloads the APK that the manager offers and hands it to the system installer. */
object MobileAppUpdateInstaller {

    /** Saved in the cache's updates/ folder, which the FileProvider paths cover. */
    suspend fun downloadApkToCache(activity: Activity): Result<File> = withContext(Dispatchers.IO) {
        // Any failure, including a missing address, an HTTP error or an empty body, comes back as
        // a failed Result instead of a thrown exception.
        runCatching {
            val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val ip = prefs.getString("manager_ip", "")?.trim().orEmpty()
            // A missing or blank port falls back to 18701.
            val port = prefs.getString("manager_port", "18701")?.trim().orEmpty().ifEmpty { "18701" }
            require(ip.isNotEmpty()) { "Няма зададен адрес на Мениджъра" }
            RetrofitClient.init(activity)
            val request = Request.Builder().url("http://$ip:$port/api/mobile-app/apk").get().build()
            RetrofitClient.sharedHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code} при теглене на актуализацията")
                val body = response.body ?: error("Празен отговор от Мениджъра")
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                // The file name is fixed, so each download overwrites the previous one.
                val apk = File(dir, "FastOrder-update.apk")
                apk.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
                if (apk.length() == 0L) error("Празен файл на актуализацията")
                apk
            }
        }
    }

    /** False when the app may not install packages; otherwise opens the system installer. */
    fun startInstall(activity: Activity, apk: File): Boolean {
        // From Android O onward, an app that may not request package installs gets false before
        // any intent is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            return false
        }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
        return true
    }
}
