package net.midevio.sessions.app.recover

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.core.ServerConfig
import java.io.File

/**
 * Downloads the signed restore image as a [DurableJobs] entry on an app-lifetime scope, with a
 * separate state line for the ARM64 image.
 */
object RestoreImageDownload {
    sealed interface State {
        data object Idle : State
        data class Busy(val progress: RestoreImage.Progress) : State
        data class Done(val version: String, val updated: Boolean) : State
        data class Failed(val message: String, val kept: Long) : State
        /** The new image is still waiting for its cosignatures. */
        data object AwaitingCosign : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /** State of the ARM64 image's download. */
    private val _armState = MutableStateFlow<State>(State.Idle)
    internal val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed download from cancelling the scope for later starts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The last run's result, read by [awaitResult]. */
    @Volatile var last: Result<RestoreImage.Outcome>? = null

    // How the durable entry settles: whether it succeeded, and the line it leaves behind.
    internal fun ending(result: Any?): Pair<DurableJobs.Status, String> {
        val r = result as? Result<*> ?: return DurableJobs.Status.Failed to "The download ended without a result."
        return when (val o = r.getOrNull()) {
            is RestoreImage.Outcome.Updated -> DurableJobs.Status.Done to o.pointer.version
            is RestoreImage.Outcome.Unchanged -> DurableJobs.Status.Done to o.pointer.version
            else -> DurableJobs.Status.Failed to (r.exceptionOrNull()?.message ?: "The download failed.")
        }
    }

    /** Waits for a running download to finish and returns the last run's result. */
    suspend fun awaitResult(): Result<RestoreImage.Outcome> {
        // Locking and unlocking at once waits for any running download to release the mutex, so
        // [last] is read only after that run has stored it.
        mutex.lock()
        mutex.unlock()
        return last ?: Result.failure(IllegalStateException("The download ended without a result."))
    }

    /**
     * Run the download for [base]'s architecture as a durable job. Returns null when another
     * download already holds the mutex; refreshes directly when the job yields no result.
     */
    suspend fun run(app: AppHost, base: String, key: String): Result<RestoreImage.Outcome>? {
        // Mirrors each progress step into the state flow before passing it on.
        fun refresh(
            app: AppHost,
            base: String,
            key: String,
            flow: MutableStateFlow<State>,
            onProgress: (RestoreImage.Progress) -> Unit,
        ): Result<RestoreImage.Outcome> = runCatching {
            // A host that is not a SessionsApp fails the cast inside runCatching and comes back as
            // a failed Result.
            val host = app as SessionsApp
            RestoreImage.refresh(host.storageDir, host.http, host.identityPubkey, base, key) { p ->
                flow.value = State.Busy(p)
                onProgress(p)
            }
        }

        // Only one download runs at a time; a second caller gets null rather than waiting.
        if (!mutex.tryLock()) return null
        // ARM64 progress goes only to the private ARM line, so [state] keeps showing the other
        // image.
        val flow = if (RestoreImage.archOf(base) == RestoreImage.Arch.ARM64) _armState else _state
        try {
            flow.value = State.Busy(RestoreImage.Progress.Checking)
            // When the durable job yields no result, the download runs again directly, still
            // updating the state flow but reporting no job progress.
            val result = DurableJobs.of(app).track(
                "restore-image-download",
                if (RestoreImage.archOf(base) == RestoreImage.Arch.ARM64)
                    "Downloading the Mac VM restore image" else "Downloading the restore image",
                ::ending,
            ) { val handle = this
                refresh(app, base, key, flow) { p ->
                    val frac = when (p) {
                        is RestoreImage.Progress.Downloading -> p.done.toFloat() / p.total
                        is RestoreImage.Progress.Retrying -> p.done.toFloat() / p.total
                        is RestoreImage.Progress.Verifying ->
                            if (p.total > 0) p.done.toFloat() / p.total else null
                        else -> null
                    }
                    // Sizes use whole megabytes by integer division: 1_500_000 of 3_200_000 bytes
                    // reads "1 of 3 MB". Verifying with a zero total passes a null fraction
                    // instead of dividing by zero.
                    val line = when (p) {
                        RestoreImage.Progress.Checking -> "Checking for a new image…"
                        is RestoreImage.Progress.Downloading ->
                            "${p.done / 1_000_000} of ${p.total / 1_000_000} MB"
                        is RestoreImage.Progress.Retrying ->
                            "Connection dropped, resuming in ${p.inSecs} s (${p.done / 1_000_000} MB kept)"
                        else -> "Checking the download against its signature…"
                    }
                    handle.progress(frac, line)
                }
            } ?: refresh(app, base, key, flow) {}
            val e = result.exceptionOrNull()
            flow.value = when {
                e == null -> when (val o = result.getOrNull()!!) {
                    is RestoreImage.Outcome.Unchanged -> State.Done(o.pointer.version, updated = false)
                    is RestoreImage.Outcome.Updated -> State.Done(o.pointer.version, updated = true)
                }
                // Waiting for cosignatures is reported as its own state, not as a failure.
                e is RestoreImage.AwaitingCosign -> State.AwaitingCosign
                else -> State.Failed(
                    e.message ?: "The download failed.",
                    // Bytes already kept in the partial dir.
                    File(File((app as SessionsApp).storageDir, RestoreImage.archOf(base).dirName), "partial")
                        .listFiles()?.sumOf { it.length() } ?: 0L,
                )
            }
            // This is set before the finally unlocks, so awaitResult sees this run's result.
            last = result
            return result
        } finally {
            // Unlocking in finally keeps a throw or cancellation from leaving the mutex held,
            // which would make every later run return null and stall awaitResult.
            mutex.unlock()
        }
    }

    /** Starts the download on the app-lifetime scope. */
    fun start(app: AppHost, key: String) {
        scope.launch { run(app, "${ServerConfig.baseUrl}/dr/restore-image/", key) }
    }
}
