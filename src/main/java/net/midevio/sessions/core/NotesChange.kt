package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Result of a change to the notes: whether it succeeded, how many notes were
 * changed, and how many remain unread.
 */
@Serializable
data class NotesChange(val ok: Boolean = false, val changed: Int = 0, val unread: Int = 0)
