package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * A pending question prompt, by default from the AskUserQuestion tool.
 */
@Serializable
data class PendingQuestion(
    val id: String,
    val tool: String = "AskUserQuestion",
    val kind: String = "question",
    val input: QuestionInput = QuestionInput(),
    val created_ms: Long = 0,
)
