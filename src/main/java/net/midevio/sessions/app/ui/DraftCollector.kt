/*
 * Collects pairs of session id and text, and appends the text to the draft only when the id
 * matches this collector's session.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DraftCollector(
    private val session: String,
    private val draft: MutableState<String>,
) : FlowCollector<Pair<String, String>> {
    /** Whitespace-separated append of [added] to [base], trimmed. */
    fun append(
        base: String,
        added: String,
    ) = "${base.trim()} ${added}".trim()

    override suspend fun emit(value: Pair<String, String>) {
        val (sid, prose) = value
        // For example, base " hi " and added "there" give "hi there", and an empty base with "x"
        // gives "x".
        if (sid == session) draft.value = append(draft.value, prose)
    }
}
