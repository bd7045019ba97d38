/*
 * Sets the flag true after one second; if cancelled during the delay, the flag is left unchanged.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun markSettled(settled: MutableState<Boolean>) {
    delay(1000)
    settled.value = true
}
