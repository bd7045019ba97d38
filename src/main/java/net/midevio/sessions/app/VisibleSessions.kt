/*
 * Each call rebuilds the list from the given frame, prefs, hidden set and search text. An entry is
 * kept only if it passes the hidden set, the internal-name check and its kind's toggle; the
 * survivors are then ordered by the comparator from SessionRules.
 */
package net.midevio.sessions.app

import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionKind
import net.midevio.sessions.core.SessionPrefs
import net.midevio.sessions.core.SessionRules
import net.midevio.sessions.core.StateFrame

// What `visible` computes: the session list to show. It leaves out hidden sessions, internal sessions, and kinds
// whose "show" toggle is off, then sorts the rest per setting.
data class VisibleSessions(
    private val frame: StateFrame?,
    private val prefs: SessionPrefs,
    private val hidden: Set<String>,
    private val search: String
) {
    operator fun invoke(): List<SessionEntry> {
        // With no frame yet the result is an empty list, not null.
        val s = frame ?: return emptyList()
        val hm = hidden; val pf = prefs
        val visible = s.sessions.filter {
            it.name !in hm && when {
                // Internal sessions are never listed.
                it.name == "account-mgr" || it.name == "emergency" || it.name.startsWith("canary-") -> false
                else -> when (kindOf(it)) {
                    SessionKind.HEAL -> pf.showHealSessions
                    SessionKind.PASN -> pf.showPasnSessions
                    SessionKind.INBOX -> pf.showInboxSessions
                    SessionKind.PARKED -> pf.showParkedSessions
                    // INTEL sessions are dropped whatever the prefs say.
                    SessionKind.INTEL -> false
                    SessionKind.HUMAN, SessionKind.OTHER -> true
                }
            }
        }
        // The search text only reaches the comparator; nothing is filtered out by it here.
        return visible.sortedWith(SessionRules.comparator(pf.sortOrder, s.lastSent, search))
    }

    /**
     * Checks run top to bottom and the first match wins, so "heal-x" with origin "pat-inbox" is
     * HEAL, while "intel-a" with that origin is INBOX.
     */
    private fun kindOf(entry: SessionEntry): SessionKind = when {
        entry.name.startsWith("heal-") -> SessionKind.HEAL
        entry.name.startsWith("pasn-") || entry.name == "seq1" -> SessionKind.PASN
        entry.origin == "pat-inbox" -> SessionKind.INBOX
        entry.origin == "parked-task" || entry.origin == "parked-task-resolved" -> SessionKind.PARKED
        entry.name.startsWith("intel-") || entry.name.startsWith("chat-bt-") -> SessionKind.INTEL
        SessionRules.HUMAN.matches(entry.name) -> SessionKind.HUMAN
        else -> SessionKind.OTHER
    }
}
