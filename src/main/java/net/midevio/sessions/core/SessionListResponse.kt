/*
 * Wraps a session list for deserialization; an absent sessions field yields an empty list.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SessionListResponse(
    val sessions: List<SessionEntry> = emptyList(),
)
