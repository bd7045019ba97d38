/*
 * One serializable choice; description and image_url default to empty strings.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class QuestionOption(
        val label: String,
        val description: String = "",
        val image_url: String = "",
)
