package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.midevio.kit.core.VoiceCrypto
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.app.Platform
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.putToR2

/**
 * Copies the recording's dictation line to the clipboard. Without a
 * stored line, the audio is sealed and uploaded on the IO dispatcher
 * and the resulting line and key are saved with the recording.
 * [copyState] shows "done" or "error" for a moment, then "idle".
 */
suspend fun copyDictation(
    recording: LocalRecording,
    label: String,
    model: SessionsViewModel,
    copyState: MutableState<String>,
) {
    val result = runCatching {
        // A stored dictationString skips sealing and upload entirely.
        val text = recording.dictationString ?: withContext(Dispatchers.IO) {
            val audio = VoiceCrypto.seal(Recordings.audioFile(recording).readBytes())
            // Runs of other characters become one dash, capped at 60: "My take #2" gives
            // "My-take-2"; an all-symbol label gives "-", not the fallback.
            val slug = label.replace(Regex("[^a-zA-Z0-9_-]+"), "-").take(60).ifEmpty { "recorder" }
            val presigned = Ansi.presignDictation(model.api, slug, recording.id.replace("-", ""))
            model.api.putToR2(presigned.uploadUrl, audio.payload)
            val built = "dictation: ${presigned.publicUrl} k=${audio.keyB64}"
            // Saved only after the upload returns, so a failed upload leaves no line or key.
            Recordings.write(
                recording.copy(dictationString = built, r2Key = presigned.key),
            )
            built
        }
        (Platform.current ?: error("Platform.install() not called")).copyToClipboard(text)
        "done"
    }
    // Any exception in sealing, upload, saving or copying shows as "error".
    copyState.value = result.getOrDefault("error")
    // Error stays 3 s, success 2.5 s.
    delay(if (copyState.value == "done") 2500L else 3000L)
    copyState.value = "idle"
}
