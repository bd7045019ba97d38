/*
 * Carries task sessions and heal task lists keyed by string, each defaulting to empty when absent.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SessionTasksResponse(
    val task_sessions: List<SessionEntry> = emptyList(),
    val heal_tasks: Map<String, List<HealTaskInfo>> = emptyMap()
)
