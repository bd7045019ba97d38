package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.voice.GrainScrubber
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.app.voice.decodePcm

/**
 * Press-and-drag on the waveform: the pointer position sets [scrubAt],
 * the scrubber plays grains while the finger moves, and on release the
 * final fraction goes to the row's callback together with whether the
 * recording was playing at the press.
 */
class ScrubGestureHandler(
    private val scrubber: MutableState<GrainScrubber?>,
    private val scope: CoroutineScope,
    private val durationSecs: Double,
    private val latest: MutableState<Triple<() -> Boolean, (Float, Boolean) -> Unit, Any?>>,
    private val scrubAt: MutableState<Float?>,
    private val recording: LocalRecording,
    private val progress: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        this.awaitEachGesture {
            val down = awaitFirstDown()
            down.consume()
            // Read at the press, before any scrubbing, so the release callback gets the state from
            // then.
            val wasPlaying = latest.value.first()
            // x = 150 on a 300-pixel width gives 0.5; drags past either edge clamp to 0 or 1.
            var fraction = (down.position.x / size.width).coerceIn(0f, 1f)
            scrubAt.value = fraction
            // Lazy off-main open keyed on first touch; a failed decode stays
            // null and the drag is a pure visual preview (pos moves, no grains).
            if (scrubber.value == null) scope.launch {
                val seq = withContext(Dispatchers.Default) {
                    runCatching {
                        checkNotNull(Platform.current) { "Platform.install() not called" }
                        decodePcm(Recordings.audioFile(recording))
                    }.getOrNull()
                }
                // Checked again after decoding because another gesture may have set a scrubber
                // meanwhile; the first one stays.
                if (seq != null && scrubber.value == null) scrubber.value = GrainScrubber(seq) { System.currentTimeMillis() }
            }
            // Skipped while the scrubber is still being created, so a first press may only move
            // the preview.
            scrubber.value?.let { s ->
                val d0 = fraction * durationSecs
                // Seeds time and position so the first move's speed is measured from the press
                // point.
                s.lastT = s.now()
                s.lastSecs = d0
                s.lastGrainAt = s.now()
                s.play(forward = true, secs = d0, speed = 1.0)
            }
            do {
                val ev = awaitPointerEvent(PointerEventPass.Main)
                val c = ev.changes.find { it.id == down.id }
                // A lifted or lost pointer ends the drag; other pointers are ignored.
                if (c == null || !c.pressed) break
                c.consume()
                fraction = (c.position.x / size.width).coerceIn(0f, 1f)
                scrubAt.value = fraction
                scrubber.value?.let { s ->
                    val d1 = fraction * durationSecs
                    val t1 = s.now()
                    // Milliseconds to seconds.
                    val dt = (t1 - s.lastT) / 1000.0
                    val dsv = d1 - s.lastSecs
                    // At most one grain per 45 ms, and only when time and
                    // position have actually moved.
                    if (t1 - s.lastGrainAt >= 45L && dt > 0.001 && abs(dsv) > 0.0005) {
                        // Speed is audio seconds per finger second: 0.1 s moved in 0.05 s plays at
                        // 2.0; the sign of dsv sets direction.
                        s.play(forward = dsv >= 0, secs = d1, speed = abs(dsv) / dt)
                        s.lastGrainAt = t1
                    }
                    // The last time and position are tracked on every event.
                    s.lastT = t1
                    s.lastSecs = d1
                }
            } while (true)
            // scrubAt is null outside a drag.
            scrubAt.value = null
            latest.value.second(fraction, wasPlaying)
            // Only a release that was not playing sets progress here, leaving the bar at the
            // release point.
            if (!wasPlaying) progress.floatValue = fraction
        }
    }
}
