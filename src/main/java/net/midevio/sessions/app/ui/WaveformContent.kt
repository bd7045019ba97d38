/*
 * Bundles a recording, player, optional progress, and seek and done callbacks, and renders
 * Waveform with them when composed; a null progress is passed through unchanged.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.voice.AndroidAudio
import net.midevio.sessions.app.voice.LocalRecording

class WaveformContent(
    private val recording: LocalRecording,
    private val player: AndroidAudio.Player,
    private val progress: Float?,
    private val onSeek: () -> Unit,
    private val onDone: (Float, Float) -> Unit,
) {
    @Composable
    public fun Content() {
Waveform(recording, player, progress, onSeek, onDone)
    }
}
