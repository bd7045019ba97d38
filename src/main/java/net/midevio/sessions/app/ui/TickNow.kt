package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Ticks "now" (epoch seconds) every 5s. */
internal suspend fun tickNow(nowState: MutableLongState) {
    // This never returns on its own. The first update comes only after 5s, so the caller must set
    // the initial value.
    while (true) {
        delay(5000)
        nowState.longValue = System.currentTimeMillis() / 1000
    }
}
