/*
 * Enqueues OfflineSyncWorker with WorkManager, always requiring a connected network. There is a
 * 15-minute periodic job and a one-time job under one shared unique name. The two one-time entry
 * points differ in jitter and collision policy: the jittered one keeps any queued request, while
 * the no-jitter one replaces it. The jitter reaches the worker as input data under the key the
 * worker reads.
 */
package com.lanlavo.orders.sync

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val UNIQUE_PERIODIC = "offline_sync_periodic"
    private const val UNIQUE_IMMEDIATE = "offline_sync_immediate"
    /**
     * Must match the key OfflineSyncWorker reads, or the delay falls back to 0.
     */
    private const val JITTER_MS_KEY = "jitter_ms"

    private fun networkConstraints(): Constraints {
        return Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }

    fun schedulePeriodic(context: Context) {
        val work = PeriodicWorkRequestBuilder<OfflineSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(networkConstraints())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            work
        )
    }

    // 随机 5-90 秒延迟
    fun triggerImmediate(context: Context) {
        // The range is inclusive; for example, 42_000 makes the worker wait 42 s before syncing.
        val jitterMs = (5_000L..90_000L).random()
        val inputData = Data.Builder()
            .putLong(JITTER_MS_KEY, jitterMs)
            .build()
        // Retries from Result.retry() start 30 s apart and grow exponentially.
        val work = OneTimeWorkRequestBuilder<OfflineSyncWorker>()
            .setConstraints(networkConstraints())
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP ignores this call while a same-named request is still pending or running.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_IMMEDIATE,
            ExistingWorkPolicy.KEEP,
            work
        )
    }

    // 无 jitter，网络恢复立即同步
    fun triggerImmediateNow(context: Context) {
        val inputData = Data.Builder()
            .putLong(JITTER_MS_KEY, 0L)
            .build()
        val work = OneTimeWorkRequestBuilder<OfflineSyncWorker>()
            .setConstraints(networkConstraints())
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE cancels a queued jittered request, so the sync starts without its delay.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_IMMEDIATE,
            ExistingWorkPolicy.REPLACE,
            work
        )
    }
}
