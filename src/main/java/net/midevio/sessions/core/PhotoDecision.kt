/*
 * Pairs an image id with a decision string for serialization.
 */
package net.midevio.sessions.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The image id is serialized under the key "id".
 */
@Serializable
data class PhotoDecision(@SerialName("id") val imageId: String, val decision: String)
