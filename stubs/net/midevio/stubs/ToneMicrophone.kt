package net.midevio.stubs

import android.media.AudioRecord
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Stand-in for the device's microphone (a device can't be had here): a 16-bit PCM source that
 * Robolectric's AudioRecord reads, playing a [hz] tone at [amplitude] (0 gives silence). Reads are
 * paced to real time at the recorder's 16 kHz, so a recording held for two seconds holds two
 * seconds of audio.
 */
class ToneMicrophone(
    private val hz: Double = 440.0,
    private val amplitude: Int = 8000,
    private val rate: Int = 16_000,
) : ShadowAudioRecord.AudioRecordSource {
    private var n = 0L
    private var startedAt = 0L

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Paced against the clock from the first read, so a slow machine's late wake-ups don't add up.
        if (n == 0L) startedAt = System.currentTimeMillis()
        val due = startedAt + (n + sizeInShorts) * 1000L / rate
        Thread.sleep(maxOf(0L, due - System.currentTimeMillis()))
        for (i in 0 until sizeInShorts) {
            audioData[offsetInShorts + i] = (amplitude * sin(2 * PI * hz * n++ / rate)).toInt().toShort()
        }
        return sizeInShorts
    }

    companion object {
        /** Makes every AudioRecord read from a microphone like [mic], from its own start. */
        fun install(mic: ToneMicrophone = ToneMicrophone()) {
            // Robolectric asks on every read: each AudioRecord keeps its own microphone.
            val mics = WeakHashMap<AudioRecord, ToneMicrophone>()
            ShadowAudioRecord.setSourceProvider { record ->
                synchronized(mics) { mics.getOrPut(record) { ToneMicrophone(mic.hz, mic.amplitude, mic.rate) } }
            }
        }
    }
}
