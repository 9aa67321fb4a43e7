/*
 * Queues the background alert check through WorkManager: a unique periodic job that needs a
 * network connection, and a unique one-off run without constraints.
 */
package com.soldedex.hvhwebapp

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object CityAlertScheduler {
    fun ensureScheduled(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is the shortest period WorkManager allows.
        val request = PeriodicWorkRequestBuilder<CityAlertWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // UPDATE keeps an existing schedule and only updates its request, so repeated calls don't
        // restart the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            ALERT_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun runNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<CityAlertWorker>().build()
        // REPLACE cancels an unfinished earlier run, leaving at most one pending.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ALERT_WORK_NOW_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
