package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Session-wide record of questions already resolved -- answered or closed in the terminal --
 * keyed by question id. A 404/409 reply is recorded here with a reason line instead of being
 * surfaced as a raw error.
 */
object AnsweredQuestions {
    /** A resolved question: [summary] says how it resolved, [at] is in epoch seconds, [rows] holds the chosen answer rows, if any. */
    data class Answered(val id: String, val session: String, val summary: String?, val at: Long, val rows: List<StrongRow> = emptyList())

    private val _items = MutableStateFlow<Map<String, Answered>>(emptyMap())
    val items: StateFlow<Map<String, Answered>> = _items

    fun mark(id: String, session: String, summary: String? = null, rows: List<StrongRow> = emptyList()) {
        // The `+=` builds a new map, so the flow emits. Marking an existing id replaces its entry.
        // The division truncates milliseconds, so 1 999 ms gives 1.
        _items.value += id to Answered(id, session, summary, System.currentTimeMillis() / 1000, rows)
    }

    /** Records a 404 (closed in the terminal) or 409 (answered on another device) reply; other statuses are ignored. */
    fun markClosed(status: Int, id: String, session: String) {
        // Any other status matches no branch, so nothing is recorded.
        when (status) {
            404 -> mark(id, session, "Question closed in the terminal")
            409 -> mark(id, session, "Answered on another device")
        }
    }
}
