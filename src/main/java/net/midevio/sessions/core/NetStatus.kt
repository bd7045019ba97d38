/*
 * Defines two data holders: one wraps a raw JSON object, one is serializable.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

data class NetStatus(val raw: JsonObject)

/**
 * Defaults let JSON lacking user or at still decode.
 */
@Serializable
data class EnrolledBox(val fp: String, val user: String = "", val at: String = "")
