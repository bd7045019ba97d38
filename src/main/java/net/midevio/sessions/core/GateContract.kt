package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys; absent keys decode to empty strings or null.
 */
@Serializable
data class GateContract(
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val attachment_name: String? = null,
    val attachment_url: String? = null,
    val content_hash: String = "",
)
