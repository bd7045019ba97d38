package net.midevio.kit.core

import kotlinx.serialization.Serializable

// A queued payload with its last send error and whether it was given up on.
@Serializable
data class OutboxEntry<T>(
    val id: String,
    val createdAt: Long,
    val payload: T,
    val lastError: String? = null,
    val dead: Boolean = false,
)
