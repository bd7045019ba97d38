package net.midevio.kit.core

import kotlinx.serialization.Serializable

/** One linked device. */
@Serializable
data class LinkedDevice(
    val pubkey: String,
    val npub: String = "",
    val name: String,
    val kind: String = "unknown",
    val device_id: String? = null,
    val linked_by: String = "",
    val linked_via: String = "",
    val linked_at_ms: Long = 0,
    val last_seen_ms: Long = 0,
    val revoked_at_ms: Long? = null,
)
