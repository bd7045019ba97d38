package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.LocalRecording

/**
 * Plays [recording] from [fraction] in a fresh player, releasing the one open before; when the
 * file can't be opened nothing plays. The end of playback clears [playingId].
 */
fun playRecording(
    player: MutableState<AndroidAudioPlayer?>,
    paused: SnapshotStateMap<String, Float>,
    playingId: MutableState<String?>,
    recording: LocalRecording,
    fraction: Float,
) {
    player.value?.close()
    player.value = null
    playingId.value = null
    val p = AndroidAudioPlayer()
    if (!p.open(recording.file)) { p.close(); return }
    p.seekToFraction(fraction)
    p.onFinish = { playingId.value = null; paused.remove(recording.id) }
    p.play()
    player.value = p
    playingId.value = recording.id
}

/** Stores the playing recording's position in [paused], then releases its player. */
fun pauseRecording(
    player: MutableState<AndroidAudioPlayer?>,
    playingId: MutableState<String?>,
    paused: SnapshotStateMap<String, Float>,
) {
    val p = player.value ?: return
    val id = playingId.value
    if (id != null) {
        paused[id] = runCatching { p.mp.currentPosition.toFloat() / p.mp.duration.coerceAtLeast(1) }.getOrDefault(0f)
    }
    p.close()
    player.value = null
    playingId.value = null
}
