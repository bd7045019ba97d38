package net.midevio.sessions.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import net.midevio.sessions.app.recover.FetchVerdict
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.RestoreImageSync
import net.midevio.sessions.core.ServerConfig

/**
 * Downloads the restore image as foreground work, mirrors download progress in a notification, and
 * maps the outcome to success, retry or failure.
 */
internal class RestoreImageFetchWorker(
    ctx: Context, params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = coroutineScope {
        // Platform.install() must have run first; otherwise this throws and the work fails.
        val host = Platform.current ?: error("Platform.install() not called")
        // A failure to go foreground is ignored; the fetch still runs.
        runCatching { setForeground(info("Checking for a new restore image…", 0, 0)) }
        // Surface download progress in the tray.
        val forwarder = launch {
            RestoreImageDownload.state.collect { p ->
                runCatching { setForeground(info(p.message, p.done, p.total)) }
            }
        }
        // A null result means a download is already running; wait for its outcome.
        val dl = RestoreImageDownload.run(
            app = host,
            base = "${ServerConfig.baseUrl}/dr/restore-image/",
            key = RestoreImage.FEED_KEY,
        ) ?: RestoreImageDownload.awaitResult()
        // coroutineScope returns only after its children finish, so the progress collector is
        // cancelled here or doWork would keep waiting on it.
        forwarder.cancel()
        // A pending cosign is not a failure; an unreachable server is retried up to
        // MAX_ATTEMPTS runs, every other failure is terminal.
        val error = dl.exceptionOrNull()
        val verdict = when {
            error == null || error is RestoreImage.AwaitingCosign -> FetchVerdict.OK
            error is RestoreImage.Unreachable && runAttemptCount < MAX_ATTEMPTS -> FetchVerdict.RETRY
            else -> FetchVerdict.FAILED
        }
        // Sync runs only after a completed download; an awaiting-cosign result counts as OK but
        // skips it.
        if (dl.isSuccess) RestoreImageSync.run(host)
        // A failed fetch is logged and surfaced as a notification; a notification
        // error is ignored.
        if (verdict == FetchVerdict.FAILED) {
            val reason = dl.exceptionOrNull()?.message ?: "The download failed."
            Log.i("SEQ1-RESTORE-IMAGE", "fetch failed: $reason")
            runCatching {
                host.notify(
                    "Restore image not downloaded",
                    "$reason Open Recover and tap RESUME.",
                )
            }
        }
        when (verdict) {
            FetchVerdict.OK -> Result.success()
            FetchVerdict.RETRY -> Result.retry()
            FetchVerdict.FAILED -> Result.failure()
        }
    }

    // Foreground notification shown while the work runs as a foreground service.
    override suspend fun getForegroundInfo(): ForegroundInfo = info("Checking for a new restore image…", 0, 0)

    fun info(message: String, done: Long, total: Long): ForegroundInfo {
        val ctx = applicationContext
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        mgr!!.createNotificationChannel(
            NotificationChannel("restore-image", "Restore image download", NotificationManager.IMPORTANCE_LOW)
        )
        // Progress is scaled to 0..1000 in Long arithmetic, e.g. done 3 of total 12 gives 250; a
        // total of 0 shows an indeterminate bar.
        val n = NotificationCompat.Builder(ctx, "restore-image")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Restore image")
            .setContentText(message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .apply { if (total > 0) setProgress(1000, (done * 1000 / total).toInt(), false) else setProgress(0, 0, true) }
            .build()
        // From API 29 the foreground info carries the data-sync service type.
        return if (Build.VERSION.SDK_INT >= 29)
            ForegroundInfo(FOREGROUND_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(FOREGROUND_ID, n)
    }

    companion object {
        /**
         * Every update reuses this id, so it replaces the one notification instead of adding more.
         */
        const val FOREGROUND_ID = 4711
        /** Caps the retries of a download whose server is unreachable. */
        const val MAX_ATTEMPTS = 20
    }
}

/** The tray line of a download state. */
private val RestoreImageDownload.State.message: String
    get() = when (this) {
        RestoreImageDownload.State.Idle -> "Checking for a new restore image…"
        is RestoreImageDownload.State.Busy -> when (val p = progress) {
            RestoreImage.Progress.Checking -> "Checking for a new restore image…"
            is RestoreImage.Progress.Downloading -> "${p.done / 1_000_000} of ${p.total / 1_000_000} MB"
            is RestoreImage.Progress.Retrying -> "Connection dropped, resuming in ${p.inSecs} s"
            is RestoreImage.Progress.Verifying -> "Checking the download against its signature…"
        }
        is RestoreImageDownload.State.Done -> "Restore image $version held"
        is RestoreImageDownload.State.Failed -> message
        RestoreImageDownload.State.AwaitingCosign -> "Waiting for the co-signature"
    }

/** Bytes done and in all of a download state; 0 and 0 show an indeterminate bar. */
private val RestoreImageDownload.State.done: Long
    get() = when (val p = (this as? RestoreImageDownload.State.Busy)?.progress) {
        is RestoreImage.Progress.Downloading -> p.done
        is RestoreImage.Progress.Retrying -> p.done
        is RestoreImage.Progress.Verifying -> p.done
        else -> 0
    }

private val RestoreImageDownload.State.total: Long
    get() = when (val p = (this as? RestoreImageDownload.State.Busy)?.progress) {
        is RestoreImage.Progress.Downloading -> p.total
        is RestoreImage.Progress.Retrying -> p.total
        is RestoreImage.Progress.Verifying -> p.total
        else -> 0
    }
