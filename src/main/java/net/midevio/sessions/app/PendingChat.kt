package net.midevio.sessions.app

import kotlinx.serialization.Serializable

/** A chat message queued for a session, with its last error and acceptance details if any. */
@Serializable
data class PendingChat(
    val id: String,
    val session: String,
    val text: String,
    val createdAt: Long,
    val lastError: String? = null,
    val generation: Long? = null,
    val acceptedAt: Long? = null,
)
