/*
 * Runs one offline order sync pass in the background. It first waits for an optional jitter delay
 * read from its input data, then asks WorkManager to retry unless nothing failed and nothing
 * remains.
 */
package com.lanlavo.orders.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.delay

import kotlin.ranges.coerceAtLeast

class OfflineSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing key gives 0, and negative values are clamped, so delay never gets a negative
        // wait.
        val jitterMs = inputData.getLong(JITTER_MS_KEY, 0L).coerceAtLeast(0L)
        if (jitterMs > 0L) {
            delay(jitterMs)
        }
        val result = OfflineOrderSync.syncOnce(applicationContext)
        // For example, remaining 2 with failed 0 still retries.
        return if (result.remaining <= 0 && result.failed <= 0) Result.success() else Result.retry()
    }

    companion object {
        private const val JITTER_MS_KEY = "jitter_ms"
    }
}
