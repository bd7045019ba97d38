/*
 * Holds one serializable session record, defaulting every field but name, and derives an instance
 * key from it.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable
import java.util.regex.Pattern

@Serializable
data class SessionEntry(
    val name: String,
    val created: String = "",
    val harness: String = "CL",
    val isHerdr: Boolean = false,
    val attachCmd: String? = null,
    val origin: String? = null,
    val rateLimited: Boolean = false,
    val loginUrl: String? = null,
    val generation: Long? = null,
) {
    /**
     * Generation wins; creation time counts only for non-herdr entries, else "n": generation 5
     * gives g5, created 42 without generation gives c42.
     */
    val instanceId: String
        get() = when {
            generation != null -> "g$generation"
            !isHerdr && created.isNotEmpty() -> "c$created"
            else -> "n"
        }

    companion object {
        private val pattern = Pattern.compile("^(claude|opencode)\\d+$")

    }
}
