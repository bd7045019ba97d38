/*
 * Wraps one SignRequest in a serializable object under the key "request".
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SignRequestResponse(val request: SignRequest)
