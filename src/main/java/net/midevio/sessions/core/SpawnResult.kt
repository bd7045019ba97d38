package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Result of spawning a session: `session` is the session name and
 * `attachCmd` an optional command to attach to it.
 */
@Serializable
data class SpawnResult(
    val ok: Boolean = false,
    val session: String,
    val attachCmd: String? = null,
)
