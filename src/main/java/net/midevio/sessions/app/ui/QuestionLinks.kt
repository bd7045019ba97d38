package net.midevio.sessions.app.ui

/**
 * LinkedHashMap keeps option entries in the order they were inserted.
 */
data class QuestionLinks(
    val question: String,
    val targets: List<String>,
    val optionText: LinkedHashMap<String, String>,
)
