/*
 * Groups a question, its preview targets, and an insertion-ordered key-to-text-pair map.
 */
package net.midevio.sessions.app.ui

internal data class QuestionLinks(
    val question: String,
    val targets: List<PreviewTarget>,
    val optionText: LinkedHashMap<String, Pair<String, String>>,
)
