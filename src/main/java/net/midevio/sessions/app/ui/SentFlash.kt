package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/* Shows the "sent" state for 1.5 s. */
public suspend fun sentFlash(sent: MutableState<Boolean>) {
// Set first so SENT shows at once, then cleared after 1500 ms.
sent.value = true
    delay(1500L); sent.value = false
}
