/*
 * Keeps the shown restore progress current. It reads once at the start if signed in, then every 30
 * seconds stamps the tick and reads again while signed in. Each read fetches on the IO dispatcher
 * and writes the report, a seen flag and any error text into shared Compose state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.RescueRelay

internal suspend fun restoreProgressPolling(
    relay: RescueRelay,
    now: () -> Long,
    progress: MutableState<Any?>,
    looked: MutableState<Any?>,
    problem: MutableState<String?>,
    tick: MutableState<Long>
) {
    if (relay.signedIn) {
        restoreProgressRead(relay, progress, looked, problem)
    }
    // Never ends on its own; only cancelling the calling coroutine stops it, usually at delay.
    while (true) {
        // The tick is stamped even while signed out, so time-based display keeps moving.
        tick.value = now()
        delay(30000)
        if (relay.signedIn) {
            restoreProgressRead(relay, progress, looked, problem)
        }
    }
}

/**
 * Reads the last restore progress report from [relay] into [progress] and marks it [looked] at;
 * a failed read says why in [problem] and keeps the last report.
 */
internal suspend fun restoreProgressRead(
    relay: RescueRelay,
    progress: MutableState<Any?>,
    looked: MutableState<Any?>,
    problem: MutableState<String?>,
) {
    // Cancellation is rethrown, so stopping the polling is never shown as a read problem.
    runCatching { withContext(Dispatchers.IO) { fetchRestoreProgress(relay) } }
        .onSuccess {
            progress.value = it
            looked.value = true
            problem.value = null
        }
        .onFailure { if (it is CancellationException) throw it; problem.value = "Could not read the rebuild's progress: ${it.message ?: it.javaClass.simpleName}" }
}
