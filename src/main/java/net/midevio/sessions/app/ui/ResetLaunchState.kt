package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Returns the launch state to "idle" after 2.5 seconds.
 */
suspend fun resetLaunchState(launchState: MutableState<String>) {
    // Overwrites whatever the state holds at that moment, not just success.
    delay(2500)
    launchState.value = "idle"
}
