package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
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

/**
 * The gate detail's draft collector: text dictated for [composerKey] is appended to the [other]
 * note, the note editor opens, and the picked option is dropped, as a typed note replaces it.
 */
internal fun DraftCollector(
    composerKey: String,
    other: MutableState<String>,
    otherOpen: MutableState<Boolean>,
    picked: MutableState<String?>,
) = FlowCollector<Pair<String, String>> { (key, text) ->
    if (key == composerKey) {
        other.value = (other.value.trim() + " " + text).trim()
        otherOpen.value = true
        picked.value = null
    }
}
