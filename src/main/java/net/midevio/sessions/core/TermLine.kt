package net.midevio.sessions.core

/** One rendered terminal line: a heading, text, a horizontal rule, a code fence or a table. */
public sealed interface TermLine {
    public data class Heading(val level: Int, val spans: List<Span>, val underline: Boolean) : TermLine
    public data class Text(val spans: List<Span>, val color: Long? = null, val rowBackground: Long? = null) : TermLine
    /**
     * Holds no data, so every rule is one shared instance and all rules compare equal.
     */
    public data object Rule : TermLine
    public data class CodeFence(val lang: String, val lines: List<String>) : TermLine
    public data class Table(val table: TermTable) : TermLine
}
