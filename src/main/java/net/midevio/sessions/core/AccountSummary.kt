/*
 * Serializable account entry; both fields take defaults when they are absent from JSON.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class AccountSummary(
    val email: String? = null,
    val isCurrent: Boolean = false,
)
