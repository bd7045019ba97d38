package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.voice.VoiceActions

// Collects voice drafts for the gate detail until the coroutine is cancelled.
suspend fun gatesScreenGateDetailCollect(
    composerKey: String,
    other: MutableState<String>,
    otherOpen: MutableState<Boolean>,
    picked: MutableState<String?>,
) {
    // This suspends until cancelled and hands every draft to DraftCollector.
    VoiceActions.drafts.collect(
        DraftCollector(composerKey, other, otherOpen, picked),
    )
}
