package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import net.midevio.sessions.app.recover.StickTarget

// Disarms an armed stick after eight seconds.
internal suspend fun restoreStickClearArmed(armed: MutableState<StickTarget?>) {
    // Returns at once when nothing is armed. If cancelled during the wait, the stick stays armed.
    if (armed.value != null) {
        delay(8_000)
        armed.value = null
    }
}
