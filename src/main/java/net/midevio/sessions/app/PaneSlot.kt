package net.midevio.sessions.app

/** One checked pane: the session it answers to and whether it is a terminal. */
data class PaneSlot(val session: String, val terminal: Boolean)
