package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the hint after 2.25 s if it still shows [msg]. */
private suspend fun flashHint(msg: String, hint: MutableState<String?>) {
    delay(2_250)
    // A newer message is left alone; only this call's message is cleared.
    if (hint.value == msg) hint.value = null
}
