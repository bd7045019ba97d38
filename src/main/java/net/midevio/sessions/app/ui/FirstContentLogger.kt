package net.midevio.sessions.app.ui

import android.os.SystemClock
import android.util.Log

import net.midevio.sessions.app.SessionsViewModel

/** Set by the first [logFirstContent] of this process. */
@Volatile private var logged = false

/** Logs once per process, after the next frame, the time since process start with the session count and data source. */
internal suspend fun logFirstContent(vm: SessionsViewModel) {
    if (logged) return
    // Set before the frame wait, so a call made during the wait returns early.
    logged = true
    // Waiting one frame makes the time include the first drawn content.
    androidx.compose.runtime.withFrameNanos { }
    val f = vm.state.value
    val src = if (f == null) "none" else if (vm.connected.value) "live" else "cache"
    // Both values use the elapsed-realtime clock, so the difference is in milliseconds.
    val ms = SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()
    Log.i("APP-FIRST-CONTENT", "ms_since_process_start=$ms sessions=${f?.sessions?.size ?: 0} source=$src")
}
