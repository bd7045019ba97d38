package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

/**
 * Scrub release for a row: plays from the released fraction when the
 * flag is set, otherwise stores it as the recording's paused position.
 */
class ScrubCallback(
    private val player: MutableState<AndroidAudioPlayer?>,
    private val playingId: MutableState<String?>,
    private val paused: SnapshotStateMap<String, Float>,
    private val recording: LocalRecording,
) : (Float, Boolean) -> Unit {
    override fun invoke(fraction: Float, click: Boolean) {
        // With the flag false nothing plays; the fraction is stored so the next play toggle
        // resumes from it.
        if (click) playRecording(player, paused, playingId, recording, fraction) else paused[recording.id] = fraction
    }
}
