package net.midevio.kit.core

import kotlinx.serialization.Serializable

/** The session token minted by the NIP-98 sign-in; [expires_at] is in epoch seconds. */
@Serializable
data class SessionToken(val token: String, val expires_at: Long)
