/*
 * Closed set of block kinds, so a when over ProseItem can be exhaustive without an else branch.
 */
package net.midevio.sessions.core

sealed interface ProseItem {
    data class Heading(val level: Int, val spans: ArrayList<Span>) : ProseItem
    data class ListBlock(val ordered: Boolean, val items: ArrayList<ArrayList<Span>>, val depths: List<Int>) : ProseItem
    data class Paragraph(val spans: ArrayList<Span>) : ProseItem
    data class Quote(val spans: ArrayList<Span>) : ProseItem
    data class Table(val table: TermTable) : ProseItem
    /**
     * Pre holds lines of styled spans, while CodeFence keeps raw strings with a language tag.
     */
    data class Pre(val lines: ArrayList<List<Span>>) : ProseItem
    data class CodeFence(val lang: String, val lines: List<String>) : ProseItem
    data object Rule : ProseItem
}
