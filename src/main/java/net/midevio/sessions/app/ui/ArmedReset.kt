/*
 * If a key is armed, this waits 8000 ms and then clears it to null, whatever value it holds by
 * then; if nothing is armed it returns at once.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun armedReset(armed: MutableState<String?>) {
    if (armed.value != null) {
        delay(8000L)
        armed.value = null
    }
}
