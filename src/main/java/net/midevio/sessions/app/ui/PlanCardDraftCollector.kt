package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.voice.VoiceActions

/** Feeds dictated drafts for [dictateKey] into the plan card's revise feedback for as long as it runs. */
class PlanCardDraftCollector(
    @JvmField val dictateKey: String,
    @JvmField val feedback: MutableState<String>,
    @JvmField val reviseOpen: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        VoiceActions.drafts.collect { (key, text) ->
            if (key == dictateKey) {
                // A matching draft replaces the feedback instead of appending to it, and the
                // revise panel opens.
                feedback.value = text
                reviseOpen.value = true
            }
        }
    }
}
