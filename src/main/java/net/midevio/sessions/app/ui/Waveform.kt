/*
 * Draws a recording's peaks as vertical bars, colouring those up to the current position. The
 * peaks are loaded asynchronously for each recording. The played fraction comes from the progress
 * argument or from polling the player, and while a drag is under way the scrub position takes its
 * place. ScrubGestureHandler shares the scrubber, the scrub position and the played state with
 * this drawing.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.GrainScrubber
import net.midevio.sessions.app.voice.LocalRecording

/**
 * A recording's waveform (its 200 peaks), played part in teal. Press and drag scrubs through the
 * audio with grains; the release reports its fraction and that point in seconds to [onSeek].
 * [progress] sets the played part; while [player] plays, its position does.
 */
@Composable
fun Waveform(
    recording: LocalRecording,
    player: AndroidAudioPlayer?,
    progress: Float?,
    onTap: () -> Unit,
    onSeek: (Float, Float) -> Unit,
) {
    // Null until producePeaks finishes, and the canvas draws nothing meanwhile. A new recording id
    // restarts the load.
    val peaks by produceState<FloatArray?>(null, recording.id) { producePeaks(recording) }
    val scope = rememberCoroutineScope()
    val scrubber = remember { mutableStateOf<GrainScrubber?>(null) }
    val scrubAt = remember { mutableStateOf<Float?>(null) }
    val played = remember { mutableFloatStateOf(progress ?: 0f) }
    // A null progress leaves the played value to the player poll.
    LaunchedEffect(progress) { if (progress != null) played.floatValue = progress }
    LaunchedEffect(player) { pollPlaybackProgress(player, played) }
    // The scrub line closes when the waveform leaves composition.
    @Suppress("UNCHECKED_CAST")
    DisposableEffect(Unit) { WaveformDisposeEffect(0, scrubber as MutableState<Any?>) }
    val durationSecs = recording.durationMs / 1000.0
    // The gesture handler is keyed only on the recording id, so it is not rebuilt when arguments
    // change. Reassigning this holder on every composition lets it still reach the current player
    // and onSeek.
    val latest = remember {
        mutableStateOf<Triple<() -> Boolean, (Float, Boolean) -> Unit, Any?>>(Triple({ false }, { _, _ -> }, null))
    }
    // The seek callback turns the fraction into seconds. For example, 0.25 of a 120000 ms
    // recording is 30 s.
    latest.value = Triple(
        { runCatching { player?.mp?.isPlaying == true }.getOrDefault(false) },
        { f, _ -> onSeek(f, (f * durationSecs).toFloat()) },
        null,
    )
    Canvas(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .height(32.dp)
            .semantics {
                contentDescription = "Waveform — drag to scrub"
                // Returning true marks the click as handled.
                onClick { onTap(); true }
            }
            .pointerInput(recording.id, ScrubGestureHandler(scrubber, scope, durationSecs, latest, scrubAt, recording, played)),
    ) {
        val p = peaks ?: return@Canvas
        // While scrubbing, the drag position wins over playback.
        val at = scrubAt.value ?: played.floatValue
        // For example, 200 peaks across 400 px give a step of 2 px and bars 1.2 px wide. No bar is
        // narrower or shorter than 1 px.
        val step = size.width / p.size
        for (i in p.indices) {
            val h = maxOf(1f, p[i] * size.height)
            // A bar is teal when its share of the width is at or below the position. At 0.5 with
            // 200 peaks, bars 0 through 100 are teal.
            val color = if (i.toFloat() / p.size <= at) Seq1.Teal else Seq1.Display.copy(alpha = 0.25f)
            drawRect(color, Offset(i * step, (size.height - h) / 2f), Size(maxOf(1f, step * 0.6f), h))
        }
    }
}
