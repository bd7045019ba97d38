/*
 * Serializable response with base64 ciphertext text and an optional sha256 string.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class CiphertextResponse(
    val ciphertext_b64: String = "",
    val ciphertext_sha256: String? = null,
)
