package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Hides the "Disconnected" overlay while the link is up; once it is down, shows the overlay
 * after a short delay.
 */
suspend fun showDisconnectedAfterDelay(
    connected: MutableState<Boolean>,
    showDisconnected: MutableState<Boolean>,
) {
    if (connected.value) {
        showDisconnected.value = false
    } else {
        // The overlay appears only if this call isn't cancelled during the 3000 ms wait.
        delay(3000)
        showDisconnected.value = true
    }
}
