package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.voice.VoiceActions

/** Appends dictated text addressed to [session] to its draft. */
internal suspend fun draftsListener(
    session: String,
    draft: MutableState<String>,
) {
    // This returns only when the drafts flow completes or this coroutine is cancelled.
    VoiceActions.drafts.collect(DraftCollector(session, draft))
}
