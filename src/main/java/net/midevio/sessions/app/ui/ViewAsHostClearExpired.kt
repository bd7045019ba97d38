/*
 * Clears an elapsed act deadline from the shared view-as state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

/**
 * Drops a now-expired limited-act window.
 */
fun viewAsHostClearExpired(active: ViewAs.Active, now: MutableState<Long>) {
    // Zero means no window is set, and a deadline equal to now already counts as expired.
    if (active.actUntil != 0L && active.actUntil <= now.value) {
        ViewAs.state.value = ViewAs.state.value?.copy(actUntil = 0L)
    }
}
