/*
 * Suspends while collecting VoiceActions.drafts, passing each (mic, text) pair to one
 * DictationDraftCollector built over this card's state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.QuestionItem

/** Collects dictated drafts into the latest-touched question's "Other" box. */
suspend fun collectDictationDrafts(dictateKey: String, others: SnapshotStateList<String>, otherOpen: SnapshotStateList<Boolean>, items: List<QuestionItem>, picks: SnapshotStateList<List<String>>, latestIndex: MutableState<Int>) {
    // The collector reads latestIndex on every emission, so later drafts follow the newly touched
    // question.
    VoiceActions.drafts.collect(DictationDraftCollector(dictateKey, others, otherOpen, items, picks, latestIndex))
}
