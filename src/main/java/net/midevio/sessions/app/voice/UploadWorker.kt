/*
 * WorkManager job that runs Outbox.deliver() once per attempt and reports the outcome.
 */
package net.midevio.sessions.app.voice

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

class UploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * A true result asks for a later retry, and false ends the work.
     */
    override suspend fun doWork(): Result = if (Outbox.deliver()) Result.retry() else Result.success()
}
