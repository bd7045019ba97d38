package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Returns a pending reset stage (1) to 0 after 3 s unless it changed meanwhile. */
private suspend fun expireResetStage(resetStage: MutableState<Int>) {
    if (resetStage.value != 1) return
    delay(3_000)
    // Checking again keeps a stage that was changed during the wait.
    if (resetStage.value == 1) resetStage.value = 0
}
