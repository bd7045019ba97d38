package net.midevio.kit.core

import kotlinx.serialization.Serializable

/** Full device-list view. */
@Serializable
data class LinkedDevices(
    val devices: List<LinkedDevice> = emptyList(),
    val self: String? = null,
    val host: LinkHost? = null,
    val server_ts_ms: Long = 0,
)
