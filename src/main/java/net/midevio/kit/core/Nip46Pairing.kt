package net.midevio.kit.core

import kotlinx.serialization.Serializable

/**
 * Persisted NIP-46 pairing state: the client secret, the relays, and the remote and user public keys once known.
 */
@Serializable
data class Nip46Pairing(
    val clientSecret: String,
    val relays: List<String>,
    val remotePubkey: String? = null,
    val userPubkey: String? = null,
)
