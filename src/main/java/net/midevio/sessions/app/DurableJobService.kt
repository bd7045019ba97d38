/*
 * Keeps the app in the foreground, with a progress notification and a partial wake lock, while a
 * durable job runs or a caller holds the service. hold adds a job id to the shared holders set and
 * starts the service, and closing its handle removes the id. A single watcher combines the running
 * job with holders. It refreshes the notification while either exists and stops the service when
 * neither does.
 */
package net.midevio.sessions.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.midevio.sessions.app.jobs.DurableJobs

/**
 * Foreground service that keeps the process and a partial wake lock alive
 * while durable jobs run.
 */
class DurableJobService : Service() {

    // Ids of the jobs that currently keep the service alive.
    companion object {
        /**
         * This state is shared by all callers and the service's watcher. Because it is a set,
         * holding the same job id twice records it once, so a single close releases it.
         */
        val holders = MutableStateFlow<Set<String>>(emptySet())

        /** Returns a handle that removes [job] from [holders] when closed. */
        fun releaseOnClose(job: DurableJobs.Job): AutoCloseable =
            AutoCloseable { holders.update { it - job.id } }

        /** A tracked job's keep-alive: [job] holds the service, started in the foreground, until
         *  the returned handle is closed. */
        fun hold(context: Context, job: DurableJobs.Job): AutoCloseable {
            // The id is added before the start request, so the watcher sees a holder on its first
            // emission and does not stop the service at once.
            holders.update { it + job.id }
            ContextCompat.startForegroundService(context, Intent(context, DurableJobService::class.java))
            return releaseOnClose(job)
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var watcher: Job? = null
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        runCatching { wake?.let { if (it.isHeld) it.release() } }
        wake = null
        super.onDestroy()
    }

    @Suppress("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground promptly, so a
        // generic notification is posted before any job state is known.
        startForegroundNow(null)

        // The lock is taken only once per service instance. It is not reference counted, so one
        // release frees it. Its timeout of 3 × 60 × 60 × 1000 = 10,800,000 ms ends it after three
        // hours even without onDestroy.
        if (wake == null) {
            val pm = getSystemService(PowerManager::class.java)!!
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seq1-sessions:durable-job")
                .apply { setReferenceCounted(false); acquire(3 * 60 * 60 * 1000L) }
        }

        // This guard stops repeated start commands, one per hold call, from launching a second
        // watcher.
        if (watcher == null) {
            watcher = scope.launch {
                val app = Platform.current ?: error("Platform.install() not called")
                combine(DurableJobs.of(app).jobs, holders) { jobs, held ->
                    jobs.firstOrNull { it.running } to held
                }.collect { (j, held) ->
                    if (j == null && held.isEmpty()) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    } else {
                        startForegroundNow(j)
                    }
                }
            }
        }
        // If the system kills the process, the service is not recreated without a new start
        // request.
        return START_NOT_STICKY
    }

    internal fun startForegroundNow(j: DurableJobs.Job?) {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose id already exists reuses that channel, so calling this on every
        // update adds no duplicates.
        nm.createNotificationChannel(
            NotificationChannel("durable-jobs", "Restore and backup jobs", NotificationManager.IMPORTANCE_LOW)
        )
        val tap = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val fraction = j?.fraction
        val n = NotificationCompat.Builder(this, "durable-jobs")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(j?.title ?: "Sessions is working")
            .setContentText(j?.line ?: "Keeping a job running…")
            .setContentIntent(tap)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .apply {
                if (fraction != null) {
                    // Progress is scaled to 1000 steps, so a fraction of 0.42 shows as 420 of
                    // 1000.
                    setProgress(1000, (fraction * 1000).toInt(), false)
                } else {
                    setProgress(0, 0, true)
                }
            }.build()
        // The typed startForeground overload exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            // Every call uses the same notification id, so each update replaces the shown
            // notification instead of adding one.
            startForeground(4712, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(4712, n)
        }
    }
}
