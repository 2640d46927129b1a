/*
 * Packs a diagnostic report, a settings dump and any saved offline order state into a ZIP in the
 * app cache, then opens the system share sheet for it. buildAndShare reads the legacy settings
 * once and passes them to the three builders, which all read them the same way. Each entry is
 * written as UTF-8 text, and the offline entry is added only when its builder returns non-blank
 * text. The caller receives a Result, so any failure, including in sharing, comes back as a
 * failure value and is not thrown.
 */
package com.lanlavo.orders.util

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Диагностичен архив: diagnostic.txt, settings_export.json,
 * по желание offline_state.json — споделя се чрез [FileProvider] (cache/diagnostics/export/).
 */
object DiagnosticExport {

    /**
     * Used in the ZIP file name, the report header and the share subject.
     */
    private const val APP_LABEL = "FastOrder"

    /**
     * One pretty-printing instance serves both JSON builders, so the exported files are indented
     * for reading.
     */
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /** Пропускат се при експорт на настройки (и в дубъла user_*). */
    private val SECRET_KEYS = setOf("device_token")

    /**
     * All file work runs on the IO dispatcher, and runCatching turns any exception from the steps
     * below into Result.failure.
     */
    suspend fun buildAndShare(activity: Activity): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(activity.cacheDir, "diagnostics/export").apply { mkdirs() }
            // Deletes earlier exported files before the new archive is written.
            dir.listFiles()?.forEach { it.delete() }
            val stamp = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault()).format(Date())
            // The seconds in the timestamp give the name a new value on each export, for example
            // FastOrder_diagnostic_2024-01-05_093012.zip.
            val zipFile = File(dir, "${APP_LABEL}_diagnostic_$stamp.zip")

            val prefs = AppUserPreferences.legacyAppSettings(activity)
            val diagnosticTxt = buildDiagnosticText(prefs)
            val settingsJson = buildSettingsJson(activity, prefs)
            val offlineJson = buildOfflineStateJson(prefs)

            // The use block closes the stream, which finishes the ZIP before it is handed to the
            // share intent.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
                zos.putNextEntry(ZipEntry("diagnostic.txt"))
                zos.write(diagnosticTxt.toByteArray(Charsets.UTF_8))
                zos.closeEntry()
                zos.putNextEntry(ZipEntry("settings_export.json"))
                zos.write(settingsJson.toByteArray(Charsets.UTF_8))
                zos.closeEntry()
                if (offlineJson.isNotBlank()) {
                    zos.putNextEntry(ZipEntry("offline_state.json"))
                    zos.write(offlineJson.toByteArray(Charsets.UTF_8))
                    zos.closeEntry()
                }
            }

            // Switches to the main dispatcher, since the share chooser is started from the
            // activity.
            withContext(Dispatchers.Main) {
                shareZip(activity, zipFile)
            }
        }
    }

    internal fun buildDiagnosticText(prefs: SharedPreferences): String {
        val ip = prefs.getString("manager_ip", "")?.trim().orEmpty()
        // Falls back to 18701 both when the key is absent and when the stored value is blank after
        // trimming.
        val port = prefs.getString("manager_port", "18701")?.trim().orEmpty().ifEmpty { "18701" }
        val db = prefs.getString("manager_db_name", "")?.trim().orEmpty()
        val deviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()
        val objectName = prefs.getString("object_name", "")?.trim().orEmpty()
        val userName = prefs.getString("user_name", "")?.trim().orEmpty()

        val sb = StringBuilder()
        sb.appendLine("=== Microinvest Diagnostic Export ===")
        sb.appendLine("App: $APP_LABEL")
        sb.appendLine("Package: com.lanlavo.orders")
        sb.appendLine("Version: 1.30 (code 55)")
        sb.appendLine("Exported: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
        sb.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        sb.appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        // With a blank host the line shows a dash; otherwise the port from above is added, so a
        // stored empty port still gives host:18701.
        sb.appendLine("Manager: ${if (ip.isBlank()) "—" else "http://$ip:$port"}")
        sb.appendLine("Database: ${db.ifBlank { "—" }}")
        sb.appendLine("DeviceID: ${deviceId.ifBlank { "—" }}")
        sb.appendLine("Object: ${objectName.ifBlank { "—" }}")
        sb.appendLine("User: ${userName.ifBlank { "—" }}")
        // Counts only offline-state keys with non-blank values, so a draft key stored as an empty
        // string adds nothing.
        sb.appendLine("Pending offline state keys: ${countOfflineStateKeys(prefs)}")
        sb.appendLine()
        sb.appendLine("=== Log (last 5000 lines) ===")
        val logTail = DiagnosticLogBuffer.readTail()
        if (logTail.isBlank()) {
            sb.appendLine("(no log captured yet)")
        } else {
            sb.append(logTail)
        }
        return sb.toString()
    }

    private fun countOfflineStateKeys(prefs: SharedPreferences): Int {
        val all = prefs.all
        if (all.isEmpty()) return 0
        return all.count { (key, value) ->
            isOfflineStateKey(key) && !value?.toString().isNullOrBlank()
        }
    }

    /** Плоска карта ключ → JSON string (value като string). */
    internal fun buildSettingsJson(activity: Activity, prefs: SharedPreferences): String {
        val map = linkedMapOf<String, String?>()
        for ((key, value) in prefs.all) {
            if (key in SECRET_KEYS) continue
            // Offline state is left out here because it goes to its own entry; keys starting with
            // offline_ are also skipped.
            if (isOfflineStateKey(key) || key.startsWith("offline_")) continue
            map[key] = value?.toString()
        }
        for ((key, value) in AppUserPreferences.prefs(activity).all) {
            if (key in SECRET_KEYS) continue
            // The user_ prefix keeps these keys apart from the legacy ones, although a legacy key
            // already named user_x can be overwritten by key x from this store.
            map["user_$key"] = value?.toString()
        }
        return gson.toJson(map)
    }

    internal fun buildOfflineStateJson(prefs: SharedPreferences): String {
        val map = linkedMapOf<String, String?>()
        for ((key, value) in prefs.all) {
            if (isOfflineStateKey(key)) {
                map[key] = value?.toString()
            }
        }
        // An empty string means there is no offline state, and buildAndShare then leaves out
        // offline_state.json.
        return if (map.isEmpty()) "" else gson.toJson(map)
    }

    private fun isOfflineStateKey(key: String): Boolean =
        key == "order_draft_json" ||
            key.startsWith("order_draft_json") ||
            key == "offline_orders_json"

    internal fun shareZip(activity: Activity, zipFile: File) {
        // The authority is the package name plus .fileprovider; getUriForFile throws if the file
        // is not under a path configured for that provider.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            zipFile,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "$APP_LABEL diagnostic")
            // Lets the receiving app read the content URI for this share.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, "Изпрати диагностика"))
    }
}
