/*
 * Serializable record of one host, with stick kept as raw, undecoded JSON.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Because every property has a default, JSON missing any key still decodes.
 */
@Serializable
data class RescueHostInfo(
    val fp: String = "",
    val hostname: String = "",
    val product: String = "",
    val macs: List<String> = emptyList(),
    val ips: List<String> = emptyList(),
    val boot: String = "",
    val stick: JsonObject? = null,
)
