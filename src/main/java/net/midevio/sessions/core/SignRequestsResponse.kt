/*
 * Wraps a list of sign requests in a serializable response.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * A missing requests field decodes to an empty list.
 */
@Serializable
data class SignRequestsResponse(val requests: List<SignRequest> = emptyList())
