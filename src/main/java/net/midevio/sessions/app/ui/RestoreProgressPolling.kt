package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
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
    // Runs until the coroutine is cancelled at delay; tick is stamped every 30 s even when signed
    // out.
    while (true) {
        tick.value = now()
        delay(30000)
        if (relay.signedIn) {
            restoreProgressRead(relay, progress, looked, problem)
        }
    }
}
