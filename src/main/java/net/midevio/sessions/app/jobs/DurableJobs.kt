package net.midevio.sessions.app.jobs

import java.io.File
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.DurableJobService
import net.midevio.sessions.app.SessionsApp

/**
 * Durable background-jobs store.
 *
 * Starts no work of its own; callers run work through [track] / [start] or drive
 * it with [begin] / [update] / [finish]. The UI observes [jobs], and [report]
 * mirrors snapshots to the server. Jobs are persisted one JSON file per job
 * under [dir].
 */
class DurableJobs(
    private val dir: File,
    private val scope: CoroutineScope,
    /** Opened when a tracked job starts and closed when it ends. */
    private val keepAlive: (Job) -> AutoCloseable?,
    /** Mirrors a snapshot to the server. */
    private val report: suspend (Job) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    enum class Status { Running, Done, Failed, Interrupted }

    /** Thrown by a started job's body to fail it with its own message. */
    class Failed(message: String) : Exception(message)

    data class Job(
        val id: String,
        val kind: String,
        val title: String,
        val status: Status,
        val fraction: Float?,
        val line: String,
        val startedAt: Long,
        val updatedAt: Long,
        val subject: String,
    ) {
        val running: Boolean get() = status == Status.Running
    }

    private val _jobs = MutableStateFlow<List<Job>>(emptyList())
    val jobs: StateFlow<List<Job>> = _jobs
    private val lock = Any()
    private val lastReport = HashMap<String, Long>()
    private val lastSave = HashMap<String, Long>()
    /** The bodies [start] runs, by job id. */
    private val bodies = HashMap<String, kotlinx.coroutines.Job>()

    // Restores persisted jobs. Files that fail to decode are skipped, and finished jobs untouched
    // for 7 days are dropped. Only the newest 20 by start time are kept.
    init {
        dir.mkdirs()
        // 7 days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
        val limit = 7L * 24 * 3600 * 1000
        val cutoff = now() - limit
        val decoded = (dir.listFiles { f -> f.name.endsWith(".json") } ?: arrayOf())
            .mapNotNull { f -> runCatching { decode(f.readText()) }.getOrNull() }
            .filter { j -> j.updatedAt >= cutoff || j.running }
            .map { j ->
                if (j.running) {
                    // This store starts no work of its own, so a job still marked Running on disk
                    // has no worker in this instance. It is rewritten as Interrupted so it cannot
                    // block a new job of its kind.
                    val healed = j.copy(
                        status = Status.Interrupted,
                        line = "Sessions was closed while this was running, so it did not finish. " +
                            "Start it again.",
                        updatedAt = now(),
                    )
                    save(healed)
                    healed
                } else j
            }
            .sortedByDescending { it.startedAt }
            .take(20)
        // Must be set before pruning, because the kept file names are taken from this list.
        _jobs.value = decoded
        // Prune per-job files not in the kept set.
        val keep = _jobs.value.map { "${it.id}.json" }.toSet()
        // Also deletes undecodable files and those cut by the age or count limits. Files ending in
        // ".json.tmp" do not end in ".json" and are left alone.
        for (f in dir.listFiles() ?: emptyArray()) {
            if (f.name.endsWith(".json") && f.name !in keep) f.delete()
        }
    }

    fun running(kind: String): Job? = _jobs.value.firstOrNull { it.kind == kind && it.running }
    fun get(id: String): Job? = _jobs.value.firstOrNull { it.id == id }

    /** Start a job — or return null if one of this [kind] is already running. */
    fun begin(kind: String, title: String, subject: String): Job? {
        // The check and the insert share one lock, so two concurrent calls for the same kind
        // cannot both start a job.
        val snapshot = synchronized(lock) {
            if (running(kind) != null) return null
            val ts = now()
            val fresh = Job(UUID.randomUUID().toString(), kind, title, Status.Running, null,
                "Starting…", ts, ts, subject)
            save(fresh)
            // Newest first, capped at 20 entries.
            _jobs.value = (listOf(fresh) + _jobs.value).take(20)
            fresh
        }
        // Forced so the server hears of the start without waiting out the report throttle.
        mirror(snapshot, force = true)
        return snapshot
    }

    // Does nothing for unknown or finished jobs, so late progress cannot overwrite a terminal
    // state. Any updatedAt set by transform is replaced.
    fun update(id: String, force: Boolean = false, transform: (Job) -> Job) {
        val snapshot = synchronized(lock) {
            val cur = get(id) ?: return
            if (!cur.running) return
            val updated = transform(cur).copy(updatedAt = now())
            val t = now()
            // Disk writes are throttled to one per 2 s per job unless forced. Progress at 0, 0.5
            // and 2.1 s writes at 0 and 2.1 only.
            if (force || t - (lastSave[id] ?: 0L) >= 2000) {
                lastSave[id] = t
                save(updated)
            }
            _jobs.value = _jobs.value.map { if (it.id == id) updated else it }
            updated
        }
        mirror(snapshot, force)
    }

    fun finish(id: String, status: Status, line: String, fraction: Float?) {
        // Forced so the terminal state always reaches disk and the server. Finishing an already
        // finished job does nothing, because update ignores it.
        update(id, force = true) { it.copy(status = status, line = line, fraction = fraction) }
    }

    /**
     * Drop a finished job from the list. Refuses a running one —
     * dismissing must never hide work a worker is still doing.
     */
    fun dismiss(id: String) {
        synchronized(lock) {
            val cur = get(id) ?: return
            if (cur.running) return
            _jobs.value = _jobs.value.filter { it.id != id }
        }
        File(dir, "$id.json").delete()
    }

    /** Run [work] as a tracked job in the caller's coroutine, keep-alive spanning
     *  the whole job. Returns null if one of this [kind] is already running. */
    suspend fun <T> track(
        kind: String,
        title: String,
        outcome: (T) -> Pair<Status, String>,
        work: suspend Handle.() -> T,
    ): T? {
        val job = begin(kind, title, subject = "") ?: return null
        // A failing keep-alive is ignored and the job runs without one.
        val keep = runCatching { keepAlive(job) }.getOrNull()
        try {
            val r = Handle(job.id).work()
            val end = outcome(r)
            finish(job.id, end.first, end.second,
                if (end.first == Status.Done) 1f else null)
            return r
        } catch (e: CancellationException) {
            finish(job.id, Status.Interrupted,
                "Sessions was closed while this was running, so it did not finish. Start it again.",
                null)
            throw e
        } catch (e: Throwable) {
            finish(job.id, Status.Failed, e.message ?: "It stopped unexpectedly. Try again.", null)
            throw e
        } finally {
            keep?.let { runCatching { it.close() } }
        }
    }

    /** Run [body] detached in the store's own scope, keep-alive spanning the whole
     *  job, so leaving the screen can't cancel it. Returns null if already running. */
    fun start(kind: String, title: String, subject: String, body: suspend (Handle) -> String): Job? {
        val job = begin(kind, title, subject) ?: return null
        val alive = runCatching { keepAlive(job) }.getOrNull()
        // Runs in the store's scope, so the caller's cancellation does not reach it. The job is
        // already listed when this returns.
        val body = scope.launch {
            val fallback =
                "Writing the stick stopped unexpectedly. Unplug it, plug it back in and tap WRITE again."
            try {
                val line = body(Handle(job.id))
                finish(job.id, Status.Done, line, 1f)
            } catch (e: Failed) {
                finish(job.id, Status.Failed, e.message ?: fallback, null)
            } catch (e: CancellationException) {
                finish(job.id, Status.Interrupted,
                    "Sessions was closed while this was running, so it did not finish. Start it again.",
                    null)
                throw e
            } catch (e: Throwable) {
                finish(job.id, Status.Failed, fallback + (e.message?.let { " ($it)" } ?: ""), null)
            } finally {
                alive?.let { runCatching { it.close() } }
                synchronized(bodies) { bodies.remove(job.id) }
            }
        }
        synchronized(bodies) { if (body.isActive) bodies[job.id] = body }
        return job
    }

    /** Stops the body [start] runs for [job] (its stick was pulled out): it ends Interrupted with [line]. */
    fun cancel(
        job: Job,
        line: String = "The stick was pulled out, so the write stopped. Plug it back in and tap WRITE again.",
    ) {
        // Finished first, so the body's own cancellation line cannot replace this one.
        finish(job.id, Status.Interrupted, line, null)
        synchronized(bodies) { bodies.remove(job.id) }?.cancel()
    }

    // Progress goes through an unforced update, so both the disk and report throttles apply.
    inner class Handle(private val id: String) {
        fun progress(fraction: Float?, line: String) {
            update(id) { it.copy(fraction = fraction, line = line) }
        }
    }

    // -- server mirror -------------------------------------------------------

    private fun mirror(job: Job, force: Boolean) {
        val t = now()
        synchronized(lastReport) {
            // Reports are throttled to one per 15 s per job. A forced report still restarts the
            // window.
            if (!force && t - (lastReport[job.id] ?: 0L) < 15_000) return
            lastReport[job.id] = t
        }
        // Report failures are ignored. The job state is already saved locally.
        scope.launch { runCatching { report(job) } }
    }

    // -- persistence ---------------------------------------------------------

    private fun save(job: Job) {
        // Writing to a temp file and renaming means an interrupted write does not replace the
        // existing file. If the rename fails, the target is deleted and the rename retried. All
        // errors are swallowed.
        runCatching {
            val tmp = File(dir, "${job.id}.json.tmp")
            tmp.writeText(encode(job).toString())
            if (!tmp.renameTo(File(dir, "${job.id}.json"))) {
                File(dir, "${job.id}.json").delete(); tmp.renameTo(File(dir, "${job.id}.json"))
            }
        }
    }

    companion object {
        val byHost = WeakHashMap<Any, Any>()

        /**
         * The host's one store, under its files' `jobs` folder and in its app scope: a running job
         * keeps DurableJobService in the foreground and every snapshot is reported to the server.
         */
        fun of(host: AppHost): DurableJobs = synchronized(byHost) {
            byHost.getOrPut(host) {
                DurableJobs(
                    File(host.storageDir, "jobs"),
                    host.appScope,
                    keepAlive = { job -> DurableJobService.hold(host as SessionsApp, job) },
                    report = { job -> (host as SessionsApp).reportJob(job) },
                )
            } as DurableJobs
        }
    }
}
