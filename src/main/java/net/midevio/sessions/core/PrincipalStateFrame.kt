/*
 * Serializable type-tagged frame of sessions; missing fields decode to empty defaults.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class PrincipalStateFrame(
    val type: String = "",
    val sessions: List<Session> = emptyList(),
)
