/*
 * Serializable wrapper for a list of chat reactions, empty when the field is absent.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class ReactionsResponse(val reactions: List<ChatReaction> = emptyList())
