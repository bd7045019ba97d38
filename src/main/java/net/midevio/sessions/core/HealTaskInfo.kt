/*
 * Serializable pair of title and system strings, each defaulting to empty when absent.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class HealTaskInfo(
    val title: String = "",
    val system: String = ""
)
