package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/** A labelled fact belonging to a gate. */
@Serializable
data class GateFact(
    val label: String = "",
    val value: String = "",
)
