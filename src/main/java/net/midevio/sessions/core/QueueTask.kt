package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/** A task on a queue. */
@Serializable
data class QueueTask(
    val id: String = "",
    val pool: String = "",
    val system: String = "",
    val title: String = "",
    val priority: String = "",
    val created_at: String? = null,
    val ready: Boolean = false,
    val deferred_until: String? = null,
    val deferred_reason: String? = null,
    val interactive: Boolean = false,
    val description: String = "",
)
