package net.midevio.sessions.app

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageSync

/**
 * Runs the restore-image sync in the background and queues a fetch when a partial
 * download is left behind.
 */
internal class RestoreImageWorker(
    ctx: Context, params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    /**
     * An exception from the sync fails the run; otherwise it always succeeds, whether or not a
     * fetch is queued.
     */
    override suspend fun doWork(): Result {
        val host = Platform.current ?: error("Platform.install() not called")
        RestoreImageSync.run(host)
        // A partial download left behind is resumed by a fetch.
        val current = Platform.current ?: error("Platform.install() not called")
        if (RestoreImage.hasPartial(current.storageDir)) RestoreImageRefresh.enqueue(applicationContext)
        return Result.success()
    }
}
