package net.midevio.stubs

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

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInShorts * 1000L / rate)
        for (i in 0 until sizeInShorts) {
            audioData[offsetInShorts + i] = (amplitude * sin(2 * PI * hz * n++ / rate)).toInt().toShort()
        }
        return sizeInShorts
    }

    companion object {
        /** Makes every AudioRecord read from [mic]. */
        fun install(mic: ToneMicrophone = ToneMicrophone()) {
            ShadowAudioRecord.setSourceProvider { mic }
        }
    }
}
