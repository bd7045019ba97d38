/*
 * Serializable wrapper for a list of Gate entries; a missing list decodes as empty.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class GatesResponse(
    val gates: List<Gate> = emptyList()
)
