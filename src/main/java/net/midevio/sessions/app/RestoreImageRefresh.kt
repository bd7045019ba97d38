package net.midevio.sessions.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Queues [RestoreImageFetchWorker]: one fetch at a time, on a network, retried with backoff. */
internal object RestoreImageRefresh {
    const val NAME = "restore-image-fetch"

    fun enqueue(ctx: Context) {
        val request = OneTimeWorkRequestBuilder<RestoreImageFetchWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // A fetch already queued or running is kept; it resumes the same partial download.
        WorkManager.getInstance(ctx).enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request)
    }
}
