/*
 * Wraps a serializable RescueHost list, and an absent hosts key decodes as empty.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class RescueHostsResponse(
    val hosts: List<RescueHost> = emptyList(),
)
