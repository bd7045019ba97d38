package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Auto-disarms the clear-all confirmation after 3 seconds, the same
 * way [disarmDelete] handles single-row delete.
 */
suspend fun disarmClear(clearArmed: MutableState<Boolean>) {
    delay(3000)
    // Writes false unconditionally, even if already confirmed or disarmed.
    clearArmed.value = false
}
