/*
 * Holds one snapshot of session state for kotlinx.serialization. Every property has a default, so
 * decoding succeeds even when the input leaves any field out.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * When the input has no type field, type is set to "state".
 */
@Serializable
data class StateFrame(
    val type: String = "state",
    val ts: Long = 0,
    val sessions: List<SessionEntry> = emptyList(),
    val labels: Map<String, String> = emptyMap(),
    val activity: Map<String, String> = emptyMap(),
    val lastSent: Map<String, Long> = emptyMap(),
    val focus: String? = null,
    val models: Map<String, String> = emptyMap(),
    val defaultModel: String? = null,
    val task_sessions: List<TaskSession> = emptyList(),
    val questions: Map<String, PendingQuestion> = emptyMap(),
    val generated_ms: Long = 0,
)
