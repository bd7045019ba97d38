package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * A list of notifications together with the unread count.
 */
@Serializable
data class NotesResponse(
    val notifications: List<Note> = emptyList(),
    val unread: Int = 0,
)
