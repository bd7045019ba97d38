package net.midevio.sessions.app.ui

import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.GrainScrubber

/**
 * Dispose handlers: kind 0 stops the scrubber's output line, kind 1
 * clears a held press, any other kind releases the media player.
 */
class WaveformDisposeEffect(
    private val kind: Int,
    private val scrubber: MutableState<Any?>,
) : DisposableEffectResult {
    /**
     * The state's content type depends on kind; a mismatched kind fails the cast at dispose.
     */
    override fun dispose() {
        when (kind) {
            // Zeroes pending and closes the line in one step under s.lock.
            0 -> {
                (scrubber.value as GrainScrubber?)?.let { s ->
                    synchronized(s.lock) { s.pending = 0; s.closeLine() }
                }
            }
            // Only a held press is cleared; null is left as is.
            1 -> if (scrubber.value as PressInteraction.Press? != null) scrubber.value = null
            else -> (scrubber.value as AndroidAudioPlayer?)?.mp?.release()
        }
    }
}
