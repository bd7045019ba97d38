package net.midevio.kit.ui

/**
 * Saves an uncaught exception as a crash report, best-effort, then passes it on to the
 * previous handler.
 */
class CrashReportHandler internal constructor(
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // A failed save must not stop the previous handler from receiving the crash.
        runCatching {
            ClientReporter.save(
                ClientReporter.build(kind = "crash", message = throwable.toString(), stack = throwable.stackTraceToString(), origin = "thread ${thread.name}")
            )
        }
        // Always reached, whether or not the save succeeded.
        previous?.uncaughtException(thread, throwable)
    }
}
