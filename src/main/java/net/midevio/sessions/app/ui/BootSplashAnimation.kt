/*
 * Drives the boot splash timeline on the frame clock: each frame it writes the time since the
 * first frame into elapsedMs, and once 2500 ms is reached it holds 400 ms, sets fading, waits 600
 * ms and calls onDone.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay

suspend fun runBootSplashAnimation(
    onDone: () -> Unit, elapsedMs: MutableFloatState, fading: MutableState<Boolean>
) {
    val phase1DurationMs = 1250f
    val phase2DurationMs = 1250f
    val totalMs = phase1DurationMs + phase2DurationMs
    val holdMs = 400L
    val fadeMs = 600L
    var start = -1L
    while (true) {
        val frameNanos = withFrameNanos { it }
        if (start < 0L) {
            start = frameNanos
        }
        val ms = ((frameNanos - start) / 1_000_000f)
        if (ms >= totalMs) {
            // Clamped so the drawers see exactly 2500 and finish both phases even when the last
            // frame overshoots, for example at 2516 ms.
            elapsedMs.floatValue = totalMs
            delay(holdMs)
            break
        }
        elapsedMs.floatValue = ms
    }
    fading.value = true
    delay(fadeMs)
    onDone()
}
