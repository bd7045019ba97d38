package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Refreshes [now] with the current time every 15 seconds. */
suspend fun questionCardTicker(now: MutableLongState) {
    // The delay runs first, so the first refresh comes 15 s after start. The loop ends only when
    // the coroutine is cancelled.
    while (true) { delay(15_000L); now.longValue = System.currentTimeMillis() }
}
