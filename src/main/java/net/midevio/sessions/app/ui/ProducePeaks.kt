package net.midevio.sessions.app.ui

import androidx.compose.runtime.ProduceStateScope
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.app.voice.Waveform
import net.midevio.sessions.app.voice.decodePcm

/**
 * Publishes the recording's 200 waveform peaks, computed off the main
 * thread and cached per file path; null when the audio can't be decoded
 * or is empty.
 */
suspend fun ProduceStateScope<FloatArray?>.producePeaks(recording: LocalRecording) {
    value = withContext(Dispatchers.Default) {
        val file = Recordings.audioFile(recording)
        // A hit skips the Platform check and decoding; keyed by path, so a file rewritten at the
        // same path keeps its old peaks.
        Waveform.cache[file.path]?.let { return@withContext it }
        checkNotNull(Platform.current) { "Platform.install() not called" }
        val pcm = decodePcm(file)
        val s = pcm?.samples ?: return@withContext null
        // Every third sample, scaled to -1..1.
        val ch0 = FloatArray(s.size / 3) { s[it * 3] / 32768f }
        // Fewer than 3 samples gives an empty array and null, like a failed decode.
        if (ch0.isEmpty()) return@withContext null
        val out = FloatArray(200)
        // 60,000 samples give 300 per bucket; under 200 samples, buckets past the end stay 0, and
        // samples beyond 200 * step are not scanned.
        val step = (ch0.size / 200).coerceAtLeast(1)
        for (i in 0 until 200) {
            val from = i * step
            val to = minOf(ch0.size, from + step)
            var peak = 0f
            for (j in from until to) peak = max(peak, abs(ch0[j]))
            out[i] = peak
        }
        // Normalize only when the loudest peak is above 0.02.
        val crest = out.maxOrNull()!!
        if (crest > 0.02f) for (i in out.indices) out[i] /= crest
        // Null results are not cached, so a failed decode is retried each time.
        Waveform.cache[file.path] = out
        out
    }
}
