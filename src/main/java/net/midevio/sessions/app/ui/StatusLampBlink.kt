package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/* Shows the disconnected state only after 1.5 s without a connection. */
public suspend fun statusLampBlink(showDisconnected: MutableState<Boolean>, connected: Boolean) {
    // Only the disconnected direction waits; a reconnect clears the flag immediately.
    if (!connected) { delay(1500L); showDisconnected.value = true } else showDisconnected.value = false
}
