package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import net.midevio.sessions.app.voice.LaunchController

/** Mirror composer dictation state: the launch controller is disabled while dictation is active. */
@Composable
internal fun syncDictation(dictation: MutableState<out Pair<*, *>?>) {
    // Keyed on null-ness alone, so swapping one active dictation for another does not rerun this.
    LaunchedEffect(dictation.value != null) {
        LaunchController.disabled.value = dictation.value != null
    }
}
