package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.app.voice.Recorder

/** Releasing the held mic stops a new-chat recording that is still running. */
internal fun ChatShellRelease(): suspend PressGestureScope.(Offset) -> Unit = {
    tryAwaitRelease()
    if (PrincipalVoice.phases.value["+"] == PrincipalVoice.Phase.RECORDING) {
        // After the press ends or is cancelled, stop only while the "+" entry is still recording.
        Recorder.stop()
    }
}
