/*
 * Serializable record pairing a model name with an optional exhausted_until string, defaulting
 * when absent.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class GatedModel(
    val model: String = "",
    val exhausted_until: String? = null
)
