/*
 * Serializable input whose defaults let decoding accept missing questions or plan keys.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class QuestionInput(
    val questions: List<QuestionItem> = emptyList(),
    val plan: String = "",
)
