/*
 * Serializable image record; only id and URL are required, caption defaults empty and approval
 * defaults to allowed.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class GateImage(
    val id: String,
    val url: String,
    val caption: String = "",
    val can_approve: Boolean = true,
)
