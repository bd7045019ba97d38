package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * One queue pool of [QueuesOverview]: its task counts, burst slots and round timing. Field names
 * match the serialized keys; the times are ISO-8601 text, null when the pool has none.
 */
@Serializable
data class QueuePool(
    val pool: String = "",
    val ready: Int = 0,
    val running: Int = 0,
    val parked: Int = 0,
    val burst_slots: Int = 0,
    val round_minutes: Int = 0,
    val last_round_at: String? = null,
    val next_round_at: String? = null,
    val oldest_ready_at: String? = null,
)
