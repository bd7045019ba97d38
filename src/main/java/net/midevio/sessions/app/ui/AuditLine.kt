package net.midevio.sessions.app.ui

/** One line of an audit history: the action, who performed it, and when. */
data class AuditLine(val action: String, val who: String, val at: Long)
