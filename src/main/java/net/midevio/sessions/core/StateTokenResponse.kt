/*
 * Wraps one token string, which is required: decoding input without it fails.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class StateTokenResponse(val token: String)
