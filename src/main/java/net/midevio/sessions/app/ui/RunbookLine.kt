package net.midevio.sessions.app.ui

/** One parsed line of a runbook, tagged with its kind. */
internal data class RunbookLine(val kind: Kind, val text: String)
