package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * A task's session record: [task_id], [task_system], [session_name] and an optional [created_at].
 */
@Serializable
public data class TaskSession(
    val task_id: String = "",
    val task_system: String = "",
    val session_name: String = "",
    val created_at: String? = null,
)
