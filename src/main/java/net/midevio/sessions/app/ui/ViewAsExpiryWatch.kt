package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import net.midevio.sessions.app.AppHost

// Ticks `nowEpochSec` once a second and leaves view-as once the session has expired.
internal suspend fun watchViewAsExpiry(active: ViewAs.Active, app: AppHost, nowEpochSec: MutableState<Long>) {
    while (true) {
        // The first check comes only after a one-second wait, so a session that has already
        // expired is left about a second late.
        delay(1_000)
        nowEpochSec.value = System.currentTimeMillis() / 1000
        // Compares whole epoch seconds, so `expiresAt` must be in epoch seconds.
        if (nowEpochSec.value >= active.expiresAt) {
            ViewAs.back(app)
            return
        }
    }
}
