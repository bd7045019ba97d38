package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.PrincipalApi

/** Starts a chat with [api] from a saved [recording], then runs [onRetried]. */
internal fun retryVoice(api: PrincipalApi, recording: LocalRecording, onRetried: () -> Unit): suspend () -> Unit = {
    PrincipalVoice.startChatFrom(api, recording)
    onRetried()
}
