package net.midevio.sessions.app.voice

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.ClientReporter
import net.midevio.sessions.app.Platform
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.VoiceLaunchResult
import net.midevio.sessions.core.uploadPresigned
import net.midevio.sessions.core.voicePresign
import net.midevio.sessions.core.Ansi

/**
 * On-disk durable voice queue. Layout:
 *   <storageDir>/outbox/<rid>.json    metadata (OutboxItem)
 *   <storageDir>/outbox/<rid>.bin     audio payload
 *
 * [add] runs one immediate delivery pass inline; the UI sees the
 * outcome via [VoiceActions.onLaunchResult] / the offline toast.
 * Items still pending after that are left for WorkManager.
 * CancellationException always propagates.
 */
object Outbox {
    private val jsonFmt = Json { ignoreUnknownKeys = true }
    // 409 here means the backend is still busy with the same launch;
    // keep polling until the 2-minute fence expires.
    private val pollMs = 3_000L
    private const val POLL_FOR_MS = 120_000L

    /**
     * Polls the launch on 409 until it stops or the fence expires.
     * All other errors (and expiry) propagate.
     */
    private suspend fun launchPolling(
        api: SessionsApi,
        voiceUrl: String,
        keyB64: String,
        rid: String,
    ): VoiceLaunchResult {
        val deadline = System.currentTimeMillis() + POLL_FOR_MS
        while (true) {
            try {
                return Ansi.voiceLaunch(api, voiceUrl, keyB64, rid)
            } catch (e: net.midevio.kit.core.ApiException) {
                // Only 409 is polled, every 3s for up to 120s, which is about 40 calls. The
                // deadline is checked after a failure, so the last call may start just before
                // expiry.
                if (e.status != 409 || System.currentTimeMillis() > deadline) throw e
                delay(pollMs)
            }
        }
    }

    /**
     * Queues a voice launch, then runs one delivery pass inline. If the
     * pass failed or left items pending, WorkManager takes over.
     */
    suspend fun add(item: OutboxItem, payload: ByteArray) {
        // The payload goes down first, so a listed item always has its audio.
        payloadFile(item.rid).writeBytes(payload)
        save(item)
        withContext(Dispatchers.IO) {
            // Any exception from the pass counts as "pending", so a failed inline pass still hands
            // the queue to WorkManager.
            val pending = runCatching { deliver() }.getOrDefault(true)
            if (pending) drain()
        }
    }

    /**
     * Work through the queue oldest-first. A transient failure keeps the
     * item queued; a permanent failure drops that item and continues with
     * the next. Returns true if any item is left for a retry. Passes are
     * serialized by [passLock].
     */
    private val passLock = Mutex()

    /**
     * The inline pass from add and the WorkManager pass share this lock, so the same item is never
     * worked on by two passes at once.
     */
    suspend fun deliver(): Boolean = passLock.withLock { deliverPass() }

    private suspend fun deliverPass(): Boolean {
        val p = Platform.current ?: error("Platform.install() not called")
        // Without a pubkey the pass reports nothing pending, so no work is scheduled; queued items
        // stay on disk for a later pass.
        if (p.store.pubkey == null) return false
        // longer read timeout for the launch leg
        val bigRead = p.http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
        val upApi = SessionsApi(ServerConfig.baseUrl, p.http) { p.token().token }
        val lnApi = SessionsApi(ServerConfig.baseUrl, bigRead) { p.token().token }
        var done = false
        val ordered = pending().sortedBy { it.createdAt }
        for (job in ordered) {
            val now = System.currentTimeMillis()
            // Age counts from createdAt, not from attempts. An item older than 30 minutes is
            // dropped before any call is made.
            if (now - job.createdAt > 30 * 60_000L) {
                remove(job.rid)
                VoiceActions.showToast(
                    "A voice launch didn't go through and was dropped. " +
                        "The recording is in Recordings.",
                )
                ClientReporter.error(
                    origin = "voice launch expired",
                    throwable = net.midevio.kit.core.ApiException(
                        job.lastError ?: "expired after ${job.attempts} attempts",
                        0,
                    ),
                )
                VoiceActions.onLaunchResult(null)
                continue
            }
            // The incremented count is written back on every failure path, so attempts counts
            // passes that tried this item.
            var live = job.copy(attempts = job.attempts + 1)
            try {
                if (live.publicUrl == null) {
                    // upload leg: presign, then put the payload
                    val bytes = payloadFile(job.rid).readBytes()
                    val presign = rideThrough {
                        upApi.voicePresign(job.rid)
                    }
                    rideThrough {
                        upApi.uploadPresigned(presign, bytes)
                    }
                    // Persisting publicUrl lets a later pass skip the upload and go straight to
                    // the launch leg.
                    live = live.copy(publicUrl = presign.publicUrl)
                    save(live)
                }
                // launch leg
                val session = rideThrough {
                    // rideThrough does not treat 409 as transient. A 409 that outlives polling
                    // falls through to the retry branch below, while 5xx from the launch is
                    // retried here first.
                    launchPolling(lnApi, live.publicUrl!!, job.keyB64, job.rid)
                }.session
                remove(job.rid)
                // launched -> the recording is no longer needed
                job.recordingId?.let { Recordings.delete(it) }
                VoiceActions.onLaunchResult(session)
            } catch (c: CancellationException) {
                // Progress is saved before the cancellation propagates, including publicUrl if the
                // upload finished.
                save(live.copy(lastError = "cancelled"))
                throw c
            } catch (e: net.midevio.kit.core.ApiException) {
                val message = e.message ?: ""
                if (e.status == 422 &&
                    message.contains("unusable audio") &&
                    message.contains("empty transcript")
                ) {
                    // nothing usable was recorded -> drop the item with a toast
                    remove(job.rid)
                    job.recordingId?.let { Recordings.delete(it) }
                    VoiceActions.showToast("Nothing heard, try again")
                    VoiceActions.onLaunchResult(null)
                } else if (
                    e.status == 409 ||
                    e.status >= 500 ||
                    e.status == 401
                ) {
                    save(live.copy(lastError = e.message))
                    // The item stays queued and the loop moves on to the next one, so one stuck
                    // item does not block later ones.
                    done = true
                } else {
                    // permanent: retrying never helps, drop the item so the
                    // queue doesn't stall behind it
                    remove(job.rid)
                    VoiceActions.showToast(
                        "Launch failed: ${e.message}. The recording is in Recordings.",
                    )
                    ClientReporter.error(origin = "voice launch upload", throwable = e)
                    VoiceActions.onLaunchResult(null)
                }
            } catch (e: Exception) {
                save(live.copy(lastError = e.message))
                // attempts is 1 only on this item's first pass, so the offline toast appears once
                // per item.
                if (live.attempts == 1) {
                    // only announced on the first failed attempt
                    VoiceActions.showToast(
                        "Offline — this launch will go out when you're back online",
                    )
                    VoiceActions.fabPhase.value = FabPhase.IDLE
                }
                done = true
            }
        }
        return done
    }

    fun drain() {
        val p = Platform.current ?: error("Platform.install() not called")
        // both legs need the network
        val work = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()
        // REPLACE swaps out any queued or running work under this name, so only one drain chain
        // exists.
        WorkManager.getInstance(p)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, work)
    }

    private fun dir(): File {
        val p = Platform.current ?: error("Platform.install() not called")
        return File(p.storageDir, "outbox").also { it.mkdirs() }
    }

    fun payloadFile(rid: String): File = File(dir(), "$rid.bin")

    fun pending(): List<OutboxItem> {
        // listFiles returns null if the directory can't be read. Temp files end in ".tmp" and are
        // skipped. Unparseable items are skipped but never removed.
        val files = dir().listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()
        return files.mapNotNull { f ->
            runCatching { jsonFmt.decodeFromString(OutboxItem.serializer(), f.readText()) }.getOrNull()
        }
    }

    // written through a temp file and renamed into place
    @Synchronized
    private fun save(item: OutboxItem) {
        // The .json only appears through the rename, so pending() never reads a half-written item.
        val tmp = File(dir(), "${item.rid}.json.tmp")
        tmp.writeText(jsonFmt.encodeToString(OutboxItem.serializer(), item))
        tmp.renameTo(File(dir(), "${item.rid}.json"))
    }

    @Synchronized
    private fun remove(rid: String) {
        payloadFile(rid).delete()
        File(dir(), "$rid.json").delete()
    }

    /**
     * Bounded retry for transient failures: doubles the delay (capped at
     * 8s) while the failure is transient and the window has not run out;
     * anything else throws immediately.
     */
    private suspend fun <T> rideThrough(block: suspend () -> T): T {
        val deadline = System.currentTimeMillis() + rideThroughMs
        var delayMs = rideThroughFirstDelayMs
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                // never retry a cancellation
                throw e
            } catch (e: Exception) {
                val t = isTransientUploadFailure(e)
                // The loop never sleeps past the window. If each call fails instantly, the waits
                // are 1, 2, 4, 8, 8, 8 and 8s, 39s in total. The next 8s would reach 47s, past
                // 45s, so it throws.
                if (!t || System.currentTimeMillis() + delayMs > deadline) throw e
                delay(delayMs)
                delayMs = minOf(delayMs * 2, 8000L)
            }
        }
    }

    /**
     * 409 and 401 are not listed here, so rideThrough rethrows them at once to the caller's
     * handling.
     */
    private fun isTransientUploadFailure(e: Exception): Boolean =
        when (e) {
            // timeouts, rate limiting and server errors
            is net.midevio.kit.core.ApiException ->
                e.status == 408 || e.status == 429 ||
                    e.status in 500..599
            // network failures
            is IOException -> true
            else -> false
        }

    private val rideThroughMs = 45_000L
    private val rideThroughFirstDelayMs = 1_000L
    private const val WORK_NAME = "voice-outbox"
}
