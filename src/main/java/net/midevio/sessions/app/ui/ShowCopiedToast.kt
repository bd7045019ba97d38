package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Shows the "copied" toast for 1.4 seconds. */
internal suspend fun showCopiedToast(copiedToast: MutableState<Boolean>) {
    copiedToast.value = true
    // Cancellation during this delay skips the reset below, leaving the flag true.
    delay(1400)
    copiedToast.value = false
}
