package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.core.QuestionItem

/**
 * Appends text dictated for this card's mic to the "Other" box of the latest-touched question
 * and opens that box.
 */
class DictationDraftCollector(
    private val dictateKey: String,
    private val others: SnapshotStateList<String>,
    private val otherOpen: SnapshotStateList<Boolean>,
    private val items: List<QuestionItem>,
    private val picks: SnapshotStateList<List<String>>,
    private val latestIndex: MutableState<Int>,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (mic, text) = value
        // Drafts tagged with another mic key are skipped.
        if (mic != dictateKey) return
        // latestIndex must be a valid index into others, otherOpen, items and picks.
        val target = latestIndex.value
        // Joins with one space and trims, e.g. "buy milk" + "today" → "buy milk today"; an empty
        // box yields just the text.
        others[target] = (others[target].trim() + " " + text).trim()
        otherOpen[target] = true
        // Single-select: a typed "Other" deselects any picked option (mutually exclusive). Multi: keep both.
        if (!items[target].multiSelect) picks[target] = emptyList()
    }
}
