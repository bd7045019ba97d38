/*
 * Handles a tap on one option of the current question item. A single-select item replaces its
 * choice, clears any typed text and the other flag, then submits or advances as the text path
 * does. A multi-select item only toggles the option and never moves on.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.QuestionItem
import net.midevio.sessions.core.SessionsApi

internal class OptionSelectLambda(
    private val index: MutableState<Int>,
    private val items: List<QuestionItem>,
    private val selections: SnapshotStateList<List<String>>,
    private val texts: SnapshotStateList<String>,
    private val otherFlags: SnapshotStateList<Boolean>,
    private val submitOnDone: Boolean,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val failed: MutableState<String>,
    private val api: SessionsApi,
    private val question: PendingQuestion,
    private val sessionId: String,
) : (String) -> Unit {
    override fun invoke(it: String) {
        val current = index.value
        // Throws IllegalStateException when Kit.current is null, before any selection state is
        // touched.
        val app = Kit.current ?: throw IllegalStateException("Kit.install() not called")
        app.haptic(Haptic.LIGHT)
        if (!items[current].multiSelect) {
            // For a single-select item, tapping "B" after "A" leaves exactly ["B"].
            selections[current] = listOf<String>(it)
            // Clearing the typed text and the other flag leaves the tapped option as the item's
            // only answer.
            texts[current] = ""
            otherFlags[current] = false
            if (submitOnDone) {
                questionCardSubmit(items, scope, sending, failed, selections, texts, api, question, sessionId)
            } else if (current < items.lastIndex) {
                index.value = current + 1
            }
        } else {
            // With ["A"], tapping "B" gives ["A", "B"] and tapping "A" again gives ["B"]. A new
            // list is assigned each time, so the change goes through the snapshot list's setter.
            selections[current] =
                if (selections[current].contains(it)) selections[current] - it else selections[current] + it
        }
    }
}
