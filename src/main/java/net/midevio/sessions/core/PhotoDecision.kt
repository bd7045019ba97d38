package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * The decision is kept as a plain string; no allowed values are checked here.
 */
@Serializable
data class PhotoDecision(val id: String, val decision: String)
