package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Sets the copied flag for 1.5 s. */
private suspend fun showCopiedFlag(copied: MutableState<Boolean>) {
    // Overlapping calls are not coordinated; the first to finish clears the flag.
    copied.value = true
    delay(1_500)
    copied.value = false
}
