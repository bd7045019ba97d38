package net.midevio.kit.ui

import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import net.midevio.kit.core.ClientReport
import net.midevio.sessions.app.AppHost

/**
 * Client error reporting.
 *
 * Caught errors ([error]) and uncaught crashes ([CrashReportHandler]) are written as JSON files
 * under `client-reports` before anything is sent. [drain] sends them through the transport given
 * at install and deletes each file once it is sent (or if it can't be read); a connectivity
 * failure keeps that file and the rest for a later [drain]. Without a transport, reports are
 * stored but not sent.
 */
object ClientReporter {
    @Volatile private var installed = false
    @Volatile private var send: (suspend (ClientReport) -> Unit)? = null
    private val json: Json = Json { ignoreUnknownKeys = true }
    private val sendLock = Mutex()

    /** Called from Kit.install(). Does nothing in debug builds. [send] is the transport
     *  (null = store but don't deliver). */
    internal fun install(debug: Boolean = false, send: (suspend (ClientReport) -> Unit)?) {
        if (debug) return
        installed = true
        this.send = send
        // Keeps the previous handler so it still runs after the crash is saved.
        Thread.setDefaultUncaughtExceptionHandler(CrashReportHandler(Thread.getDefaultUncaughtExceptionHandler()))
    }

    /** The same caught error message is reported at most once per window; uncaught crashes
     *  are not deduped. */
    private val recent = HashMap<String, Long>()
    private const val DEDUPE_WINDOW_MS = 600_000L
    private const val MAX_PENDING = 50

    /** A caught error (or a recorded background error). Call from `catch` block bodies:
     *  `} catch (e: Exception) { ClientReporter.error("Feed.poll", e) }`. */
    fun error(origin: String, throwable: Exception) {
        // A connectivity exception (anywhere in the cause chain) is environmental, not a client
        // bug, and is not reported.
        var cause: Throwable? = throwable
        while (cause != null) {
            if (cause is IOException) return
            cause = cause.cause
        }
        if (!installed) return
        val message = "$origin: ${throwable.message ?: throwable.javaClass.simpleName}"
        val report = build(
            kind = "error",
            message = message,
            stack = throwable.stackTraceToString(),
            origin = origin,
        )
        val now = System.currentTimeMillis()
        synchronized(recent) {
            val last = recent[report.message]
            // Keyed by the message, which already includes origin, so one error recurring from one
            // place is saved once per 600,000 ms (10 minutes).
            if (last != null && now - last < DEDUPE_WINDOW_MS) return
            recent[report.message] = now
        }
        save(report)
        drain()
    }

    /** Builds the report envelope from the app's fields; message, stack and origin are truncated. */
    internal fun build(kind: String, message: String, stack: String, origin: String): ClientReport {
        return ClientReport(
            client = app.clientName,
            kind = kind,
            message = message.take(500),
            detail = stack.take(8000),
            screen = origin.take(120),
            device = app.deviceDescription,
            window = run {
                val metrics = app.getResources().displayMetrics
                // Pixels to dp: 1080 px at density 2.75 gives 392.
                val width = (metrics.widthPixels / metrics.density).toInt()
                val height = (metrics.heightPixels / metrics.density).toInt()
                "${width}x${height}dp"
            },
        )
    }

    /** Writes the report to its own file, dropping the oldest files beyond [MAX_PENDING]. */
    internal fun save(report: ClientReport) {
        val dir = File(app.storageDir, "client-reports")
        dir.mkdirs()
        val existing = dir.listFiles()?.sortedBy { it.name } ?: emptyList()
        if (existing.size >= MAX_PENDING) {
            // Deletes enough oldest files to leave room for the new one: with 53 pending, 4 go,
            // leaving 49, so 50 after saving.
            existing.take(existing.size - MAX_PENDING + 1).forEach { it.delete() }
        }
        // The millisecond prefix makes name order match save order, so sorting by name is
        // oldest-first; the random suffix separates reports saved in the same millisecond.
        val name = "${System.currentTimeMillis()}-${(0..9999).random()}.json"
        File(dir, name).writeText(json.encodeToString(ClientReport.serializer(), report))
    }

    /** Sends pending files one at a time under [sendLock], deleting each once sent; stops at the
     *  first connectivity failure. */
    fun drain() {
        // Without a transport nothing is launched and saved files stay on disk.
        val sendFn = send ?: return
        if (!installed) return
        app.appScope.launch {
            // Overlapping drains run one after another, so the same file is not sent twice.
            sendLock.withLock {
                val dir = File(app.storageDir, "client-reports")
                dir.mkdirs()
                val pending = dir.listFiles()?.sortedBy { it.name } ?: emptyList()
                for (file in pending) {
                    val report = runCatching {
                        json.decodeFromString(ClientReport.serializer(), file.readText())
                    }.getOrNull()
                    if (report == null) { file.delete(); continue }
                    val result = runCatching { sendFn(report) }
                    val connectivity = result.exceptionOrNull()?.withCauseChain()
                        ?.any { it is IOException } == true
                    // Any other send failure falls through and deletes the file, so only
                    // connectivity failures are retried.
                    if (connectivity) break // offline: keep it (and everything after) for later
                    file.delete()
                }
            }
        }
    }

    /** The app registered by Kit.install(). */
    private val app: AppHost
        get() = checkNotNull(Kit.current) { "Kit.install() not called" }

    private fun Throwable.withCauseChain(): List<Throwable> = generateSequence(this) { it.cause }.toList()

}
