/*
 * Keeps the launch controller's record mode equal to whether the recordings surface is shown.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import net.midevio.sessions.app.voice.LaunchController

/** Mirror recorder visibility into the launch controller's record mode. */
@Composable
internal fun syncRecordMode(showRecordings: MutableState<Boolean>) {
    // Keyed on the flag, so the effect reruns each time it flips.
    LaunchedEffect(showRecordings.value) {
        LaunchController.recordMode.value = showRecordings.value
    }
}
