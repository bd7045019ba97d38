package net.midevio.kit.core

import kotlinx.serialization.Serializable

// A linked host; every identifying field is optional.
@Serializable
data class LinkHost(
    val pubkey: String? = null,
    val npub: String? = null,
    val id: String? = null,
    val name: String? = null,
)
