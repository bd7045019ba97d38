/*
 * Serializable record describing one rescue host, identified by its id and eph strings.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Timestamps stay raw JsonElement values, and every field except id and eph has a default, so
 * decoding tolerates their absence.
 */
@Serializable
data class RescueHost(
    val id: String,
    val eph: String,
    val host: RescueHostInfo = RescueHostInfo(),
    val connected_at: JsonElement? = null,
    val last_seen: JsonElement? = null,
    val drill: Boolean = false,
    val granted_until: Long? = null
)
