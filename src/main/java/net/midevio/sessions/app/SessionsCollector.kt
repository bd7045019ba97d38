@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app

import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.ui.platform.MotionDurationScaleImpl
import androidx.concurrent.futures.await
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage.Progress
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.ui.NoPreview
import net.midevio.sessions.app.ui.PrincipalChatsModel
import net.midevio.sessions.app.voice.ActiveRecording
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.TerminalRender.Run

// One FlowCollector shared by several collectors: `kind` selects the
// body and `target` is the object that body works on.
class SessionsCollector(private val kind: Int, private val target: Any) : FlowCollector<Any?> {

    // Watcher for the restore image download progress.
    internal constructor(scope: CoroutineScope, worker: RestoreImageFetchWorker) : this(6, worker)

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind) {
            // A new session was launched: jump to it, unless the user typed
            // within the last 5 s (or 30 s while something is focused); then
            // only show a toast.
            0 -> {
                val v = target as SessionsViewModel; val s = value as String
                v._newSession.value = s
                v.markNew(s)
                // NoPreview is read under its own lock; a count above zero means something is
                // focused.
                val resting = synchronized(NoPreview) { NoPreview.focused > 0 }
                val sinceTyping = System.currentTimeMillis() - v.lastTyping
                // && binds tighter than ||, so the 30 s window applies only while focused. For
                // example, typing 10 s ago gives a toast while focused and a jump otherwise.
                if (sinceTyping < 5_000L || resting && sinceTyping < 30_000L) VoiceActions.showToast("$s launched — it's at the top of the list")
                else v.select(s, true)
                // Cleared so a collector that subscribes later doesn't receive this launch again.
                VoiceActions.launched.resetReplayCache()
            }
            // Start stylus handwriting on the terminal view (API 34+).
            1 -> if (Build.VERSION.SDK_INT >= 34) (target as Run).let { it.imm.startStylusHandwriting(it.pieces as View) }
            // Mirror the animation duration scale.
            2 -> (target as MotionDurationScaleImpl).scaleFactor = (value as Number).toFloat()
            // Stop the service when nothing is pending and the set is empty;
            // otherwise keep the pending job in the foreground.
            3 -> (target as DurableJobService).run {
                val (pending, failed) = value as Pair<DurableJobs.Job?, Set<String>>
                // With no pending job but a non-empty set, neither branch acts and the service
                // keeps running.
                if (pending == null && failed.isEmpty()) stopSelf()
                else pending?.let { startForegroundNow(it) }
            }
            // Keep the screen on while a recording is active.
            4 -> (target as MainActivity).window.also {
                val recording = value as ActiveRecording?
                if (recording != null) it.addFlags(FLAG_KEEP_SCREEN_ON) else it.clearFlags(FLAG_KEEP_SCREEN_ON)
            }
            // Signed in: fetch the messaging token and hand it to the app.
            5 -> (target as SessionsApp).let { app ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener(TaskExecutors.MAIN_THREAD, app::onFirebaseToken)
                    .addOnFailureListener(TaskExecutors.MAIN_THREAD) { android.util.Log.w("PushService", "token fetch failed: $it") }
            }
            // Show the restore image download progress in the worker's
            // foreground notification; failures to update it are ignored.
            6 -> (target as RestoreImageFetchWorker).apply {
                // Any state other than Busy returns from emit and leaves the notification as it
                // was.
                val (line, done, total) = when (val p = (value as? RestoreImageDownload.State.Busy)?.progress) {
                    null -> return
                    is Progress.Downloading -> {
                        // Decimal megabytes, truncated: 1_999_999 bytes shows as 1 MB.
                        fun mb(b: Long) = b / 1_000_000
                        Triple("${mb(p.done)} of ${mb(p.total)} MB", p.done, p.total)
                    }
                    is Progress.Retrying -> Triple("Connection dropped, resuming in ${p.inSecs} s (${p.done / 1_000_000} MB kept)", p.done, p.total)
                    is Progress.Verifying -> Triple("Checking the download…", p.done, p.total)
                    // Checking has no byte counts, so 0 of 0 is passed.
                    Progress.Checking -> Triple("Checking for a new restore image…", 0L, 0L)
                }
                // Waits for the update before the next value. A failure is dropped so that it
                // doesn't end the collection.
                try { setForegroundAsync(info(line, done, total)).await() } catch (e: Throwable) {}
            }
            // Publish the server's chat list.
            else -> (target as PrincipalChatsModel)._server.value = value as List<PrincipalChat>
        }
    }
}

/** The input method manager a terminal view's Run holds lazily (TerminalRender.Run(view)). */
private val Run.imm: InputMethodManager get() = (cur as Lazy<*>).value as InputMethodManager
