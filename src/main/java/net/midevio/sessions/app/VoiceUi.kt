package net.midevio.sessions.app

import net.midevio.sessions.app.voice.ActiveRecording

/** What the started activity does with the recording state: keeps the screen on while recording. */
object VoiceUi {
    suspend fun recordingSeen(recording: ActiveRecording?) {
        val activity = Platform.current?.activity?.get() as? MainActivity ?: return
        SessionsCollector(4, activity).emit(recording)
    }
}
