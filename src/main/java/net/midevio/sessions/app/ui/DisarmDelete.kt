package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Auto-disarms the two-tap delete confirmation after 3 seconds.
 */
suspend fun disarmDelete(deleteArmed: MutableState<Boolean>) {
    delay(3000)
    // Writes false unconditionally, whether or not still armed.
    deleteArmed.value = false
}
