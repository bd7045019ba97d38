package net.midevio.sessions.core

import kotlinx.serialization.Serializable

// A chat in the principal's sessions list. `name` is the session handle the
// stream and other calls are keyed by; `label` is an optional display label
// and is a separate value from `name`.
@Serializable data class PrincipalChat(
    val name: String,
    val label: String? = null,
    val unread: Boolean = false,
) {
    /** What the list shows: the label, or the handle when there is none. */
    val title: String get() = label?.takeIf { it.isNotBlank() } ?: name
}
