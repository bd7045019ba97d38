/*
 * Serializable holder of an anyExhausted flag and GatedModel entries, each with a default value.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class HealerGate(
    val anyExhausted: Boolean = false,
    val gated: List<GatedModel> = emptyList()
)
