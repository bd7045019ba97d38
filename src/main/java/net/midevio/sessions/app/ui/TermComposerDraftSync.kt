package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.voice.VoiceActions

// Feed this session's voice drafts into the composer's `text` state.
internal suspend fun collectDrafts(session: String, text: MutableState<String>) {
    // This suspends for as long as the drafts flow keeps running, so cancel the calling coroutine
    // to stop it.
    VoiceActions.drafts.collect(ChatBodyDraftCollector(session, text, 1))
}
