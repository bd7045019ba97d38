package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/** List of enrolled signer keys. */
@Serializable
data class SignersResponse(
    val signers: List<SignerKey> = emptyList(),
)
