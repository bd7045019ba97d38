package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.delay
import net.midevio.sessions.app.voice.AndroidAudioPlayer

/**
 * Updates [progress] from the player's position every 16 ms while a
 * player is set; a failed read counts as 0.
 */
suspend fun pollPlaybackProgress(
    player: AndroidAudioPlayer?,
    progress: MutableFloatState,
) {
    while (true) {
        // A null player ends the loop at once; otherwise it runs until cancelled.
        val p = player ?: break
        val mp = p.mp
        progress.floatValue = runCatching {
            // coerceAtLeast(1) avoids a zero divisor: 1500 ms of 3000 gives 0.5.
            mp.currentPosition.toFloat() / mp.duration.coerceAtLeast(1)
        }.getOrDefault(0f)
        delay(16)
    }
}
