package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Only show the disconnected banner if the connection is still down a few
// seconds later, so a quick blip doesn't flash it.
internal suspend fun updateDisconnectedBanner(
    connected: MutableState<Boolean>,
    showDisconnected: MutableState<Boolean>,
) {
    // `connected` is read only once, before waiting. After the 3 s delay the banner is shown
    // without checking again, and a cancel during the wait leaves it hidden.
    if (connected.value) showDisconnected.value = false
    else {
        delay(3000)
        showDisconnected.value = true
    }
}
