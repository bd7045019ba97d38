/*
 * Serializable snapshot of queue pools and tasks; defaults let decoding accept any absent key.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class QueuesOverview(
    val now: String? = null,
    val pools: List<QueuePool> = emptyList(),
    val tasks: List<QueueTask> = emptyList(),
)
