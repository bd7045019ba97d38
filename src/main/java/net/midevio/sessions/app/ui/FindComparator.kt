package net.midevio.sessions.app.ui

import java.time.LocalDate
import net.midevio.sessions.app.recover.Disposability
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.QueueTask

/**
 * classId selects the comparison, and a and b must be of the type that id casts to, or a
 * ClassCastException is thrown.
 */
class FindComparator(private val classId: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (classId) {
        0 -> /* wordmark hits by start */
            compareValues((a as Wordmarks.Hit).start, (b as Wordmarks.Hit).start)
        1 -> {
            /* chat messages and answered questions by time; anything else counts as 0 */
            val ta = when (a) {
                is ChatMessage -> a.created_at
                is AnsweredQuestions.Answered -> a.at
                else -> 0L
            }
            val tb = when (b) {
                is ChatMessage -> b.created_at
                is AnsweredQuestions.Answered -> b.at
                else -> 0L
            }
            // Items with no time compare as 0, so they sort before every timed item.
            compareValues(ta, tb)
        }
        // Boolean order puts false before true, so failed checks come first.
        2 -> compareValues((a as Disposability.Check).ok, (b as Disposability.Check).ok)
        3 -> {
            /* by position of the pair's key in GateRules.known; unknown keys last */
            val la = GateRules.known.indexOf((a as Pair<*, *>).first as String)
                .let { if (it < 0) GateRules.known.size else it }
            val lb = GateRules.known.indexOf((b as Pair<*, *>).first as String)
                .let { if (it < 0) GateRules.known.size else it }
            compareValues(la, lb)
        }
        4 -> /* urgent gate first */
            compareValues((b as Gate).urgent, (a as Gate).urgent)
        5 -> /* latest date first */
            compareValues(b as LocalDate, a as LocalDate)
        6 -> /* people not removed before removed */
            compareValues((a as Person).removed, (b as Person).removed)
        else -> compareValues(
            (a as QueueTask).deferred_until ?: "",
            (b as QueueTask).deferred_until ?: "",
        )
    }
}
