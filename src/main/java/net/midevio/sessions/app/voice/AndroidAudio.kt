package net.midevio.sessions.app.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Playback of saved recordings: a [Player] over [MediaPlayer], and the scrub line for [GrainScrubber]. */
object AndroidAudio {
    /** One recording's player. [open] prepares it; [onFinish] runs when playback reaches the end. */
    class Player {
        val mp = MediaPlayer()
        var onFinish: () -> Unit = {}

        /** Prepares [file] for playback; false when it can't be opened. */
        fun open(file: File): Boolean = runCatching {
            mp.setDataSource(file.path)
            mp.setOnCompletionListener(`AndroidAudio$$ExternalSyntheticLambda0` { onFinish() })
            mp.prepare()
        }.isSuccess

        /** Seeks to [fraction] (0..1) of the duration; null stays at the start. */
        fun seekToFraction(fraction: Float?) {
            if (fraction == null) return
            runCatching { mp.seekTo((fraction.coerceIn(0f, 1f) * mp.duration).toInt()) }
        }

        fun play() = runCatching { mp.start() }.isSuccess
        fun pause() = runCatching { mp.pause() }.isSuccess
        fun close() = runCatching { mp.release() }.isSuccess
    }

    /** A 48 kHz mono float line for scrub grains; null when the device can't open one. */
    fun scrubLine(): AudioTrack? = runCatching {
        AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(48_000)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }.getOrNull()
}

/** The player the recordings screens hold. */
typealias AndroidAudioPlayer = AndroidAudio.Player

/** Writes 16-bit little-endian mono [pcm] at [rate] as a WAV file. */
fun writeWav(file: File, pcm: ByteArray, rate: Int) {
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size)
    file.outputStream().use { it.write(header.array()); it.write(pcm) }
}

/** The 16-bit mono samples of a WAV recording, or null when the file is not one. */
fun decodePcm(file: File): Pcm? = runCatching {
    RandomAccessFile(file, "r").use { raf ->
        val bytes = ByteArray(raf.length().toInt()).also { raf.readFully(it) }
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return@use null
        // Walk the chunks to "fmt " (PCM, mono, 16-bit) and "data".
        var at = 12
        var ok = false
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4)
            val len = b.getInt(at + 4)
            if (id == "fmt ") ok = b.getShort(at + 8).toInt() == 1 && b.getShort(at + 10).toInt() == 1 &&
                b.getShort(at + 22).toInt() == 16
            if (id == "data") {
                if (!ok) return@use null
                val n = minOf(len, bytes.size - at - 8) / 2
                val samples = ShortArray(n) { b.getShort(at + 8 + it * 2) }
                return@use Pcm(samples)
            }
            at += 8 + len + (len and 1)
        }
        null
    }
}.getOrNull()
