/*
 * Wraps a RecordingRow call in a composable function object that captures every argument at
 * construction. A caller can then pass the row around as a plain @Composable () -> Unit and draw
 * it later.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

/**
 * Draws one [RecordingRow] from the captured row state.
 */
class RecordingRowContent(
    private val model: SessionsViewModel,
    private val recording: LocalRecording,
    private val deleteArmed: Boolean,
    private val onDeleteDisarm: () -> Unit,
    private val player: AndroidAudioPlayer?,
    private val progress: Float?,
    private val onPlayToggle: () -> Unit,
    private val onSeek: (Float, Boolean) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each field passes through unchanged. deleteArmed and progress are fixed values, so the
        // row sees new ones only through a new instance.
        RecordingRow(
            model = model,
            recording = recording,
            deleteArmed = deleteArmed,
            onDeleteDisarm = onDeleteDisarm,
            player = player,
            progress = progress,
            onPlayToggle = onPlayToggle,
            onSeek = onSeek,
        )
    }
}
