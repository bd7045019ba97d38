package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * One notification.
 *
 * Field names match the serialized keys exactly (snake_case) so kotlinx decodes
 * them directly; defaults make every optional key absent-safe. `at_ms` and
 * `created_ms` are millisecond timestamps.
 */
@Serializable
data class Note(
    val id: String,
    val source: String = "",
    val title: String = "",
    val body: String = "",
    val level: String = "info",
    val link: String? = null,
    val session: String? = null,
    val task: String? = null,
    val at_ms: Long = 0,
    val created_ms: Long = 0,
    val read: Boolean = false,
) {
    /** The note's key in lists. */
    val message_id: String get() = id
}
