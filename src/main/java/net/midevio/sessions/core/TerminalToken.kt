/*
 * Holds a terminal socket token; an empty snapshot paints nothing beforehand.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class TerminalToken(val token: String, val snapshot: String = "")
