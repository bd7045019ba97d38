@file:JvmName("Grain")

package net.midevio.sessions.app.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextMeasurer
import kotlin.math.max
import kotlin.math.min

/** A TextMeasurer for the current font resolver, density and layout direction. */
@Composable
fun rememberTextMeasurer(): TextMeasurer {
    val resolver = LocalFontFamilyResolver.current
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    // Rebuilt only when the resolver, density or layout direction changes.
    return remember(resolver, density, direction) {
        TextMeasurer(resolver, density, direction)
    }
}

/**
 * Build one grain's PCM. Pure + deterministic.
 *
 *  - Reads the 16 kHz samples from `playhead` seconds on, forward when
 *    `velocity` is set and backward otherwise.
 *  - `speed` (clamped to 0.3..6) is the rate we step through the audio
 *    (linear-interp resample to 48 kHz).
 *  - Edges fade in and out, and each grain is scaled by 0.9.
 *
 * Null when there is too little audio to play on that side of the playhead.
 */
fun render(pcm: Pcm, velocity: Boolean, playhead: Double, speed: Double): FloatArray? {
    val rate = min(6.0, max(0.3, speed))
    val samples = pcm.samples
    val total = samples.size / 16_000.0
    if (total <= 0.02) return null               // ≈nothing recorded

    val start = min(max(0.0, playhead), total)
    // Source seconds to cover: at most 80ms of output times rate, kept 1ms short of the audio's
    // end (or start, when going backward). For example, with rate 2 and ample audio, coverage is
    // 0.16s, dur 0.08s and n 3840.
    val coverage = min(
        0.08 * rate,
        max(0.0, (if (velocity) total - start else start) - 0.001),
    )
    if (coverage <= 0.005) return null           // too little left to play

    val dur = coverage / rate
    val outSR = 48_000
    val n = (dur * outSR).toInt()
    if (n <= 0) return null
    // Capped at dur/4, so the fade-in and fade-out never overlap.
    val edge = min(0.008, dur / 4)               // fade of at most 8ms
    val out = FloatArray(n)
    // position in source samples, stepped per output sample
    val step = rate * 16_000 / outSR
    var pos = start * 16_000
    val last = samples.size - 1
    for (i in 0 until n) {
        // Clamping repeats the edge sample when pos steps past either end.
        val i0 = pos.toInt().coerceIn(0, last)
        val i1 = min(i0 + 1, last)
        val a = (pos - i0).toFloat().coerceIn(0f, 1f)
        // Dividing by 32768 maps 16-bit samples into about -1..1.
        val s = (samples[i1] * a + (1 - a) * samples[i0]) / 32768f
        val t = i / outSR.toDouble()
        val gain = when {
            t < edge -> t * 0.9 / edge
            t > dur - edge -> max(0.0, dur - t) * 0.9 / edge
            else -> 0.9
        }
        out[i] = (s * gain).toFloat()
        pos += if (velocity) step else -step
    }
    return out
}
