package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Result of opening a notification: the plaintext hash, whether it
 * matched the expected value, and an optional serial.
 */
@Serializable
data class OpenOutcome(
    val plaintext_sha256: String = "",
    val matches_expected: Boolean? = null,
    val serial: Long? = null,
)
