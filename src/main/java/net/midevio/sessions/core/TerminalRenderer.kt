package net.midevio.sessions.core

/**
 * Turns a terminal screen (text with ANSI escapes, lines split by newlines) into [TermLine]s:
 * code fences, tables (Markdown pipes or box drawing), rules, Markdown headings and styled text.
 * A line that carries its own ANSI styling keeps it; a plain line gets the [Highlighter]'s colours.
 * Not thread-safe on its own: each screen is rendered under the renderer's lock.
 */
class TerminalRenderer(val palette: TerminalPalette) {
    private val highlighter = Highlighter(palette)
    private val palette16 = IntArray(16) { palette.ansi[it].toInt() }

    /** The screen's lines without escapes, trailing blanks and trailing empty lines. */
    fun visibleText(screen: String): List<String> =
        screen.split('\n').map { line -> Ansi.sgr(line, palette16).joinToString("") { it.text }.trimEnd() }
            .dropLastWhile { it.isEmpty() }

    @Synchronized
    fun render(screen: String): ArrayList<TermLine> {
        val lines = styledLines(screen)
        val text = lines.map { (t, _) -> t }
        val out = ArrayList<TermLine>()
        var i = 0
        while (i < lines.size) {
            val (plain, style) = lines[i]
            val trimmed = plain.trim()
            when {
                trimmed.startsWith("```") -> {
                    val lang = trimmed.removePrefix("```").trim()
                    val body = ArrayList<String>()
                    i++
                    while (i < lines.size && !text[i].trim().startsWith("```")) body.add(text[i++])
                    out.add(TermLine.CodeFence(lang, body))
                }
                isPipeRow(trimmed) && i + 1 < lines.size && PIPE_SEPARATOR.matches(text[i + 1].trim()) -> {
                    val header = cells(trimmed, '|')
                    val rows = ArrayList<ArrayList<String>>()
                    i += 2
                    while (i < lines.size && isPipeRow(text[i].trim())) rows.add(cells(text[i++].trim(), '|'))
                    out.add(TermLine.Table(table(header, rows)))
                    continue
                }
                trimmed.startsWith("┌") || (trimmed.startsWith("│") && trimmed.endsWith("│") && trimmed.length > 1) -> {
                    val start = i
                    val rows = ArrayList<ArrayList<String>>()
                    var headerEnds = -1
                    while (i < lines.size) {
                        val t = text[i].trim()
                        if (t.startsWith("│")) rows.add(cells(t, '│'))
                        else if (t.startsWith("├") && headerEnds < 0) headerEnds = rows.size
                        else if (!t.startsWith("┌") && !t.startsWith("└") && !t.startsWith("├")) break
                        i++
                        if (t.startsWith("└")) break
                    }
                    if (rows.isEmpty()) {
                        // Only borders: drawn as text.
                        for (k in start until i) out.add(textLine(lines[k].second))
                    } else {
                        val header = if (headerEnds == 1) rows.removeAt(0) else ArrayList()
                        out.add(TermLine.Table(table(header, rows)))
                    }
                    continue
                }
                trimmed.length >= 3 && trimmed.all { it in RULE_CHARS } -> out.add(TermLine.Rule)
                HEADING.matches(trimmed) -> {
                    val m = HEADING.matchEntire(trimmed)!!
                    val level = m.groupValues[1].length
                    out.add(TermLine.Heading(level, highlighter.highlight(m.groupValues[2]), level == 1))
                }
                else -> out.add(textLine(style))
            }
            i++
        }
        return out
    }

    /** Each line's plain text and style; the ANSI style carries across lines. */
    private fun styledLines(screen: String): List<Pair<String, LineStyle>> {
        val perLine = ArrayList<ArrayList<AnsiRun>>()
        var current = ArrayList<AnsiRun>()
        for (run in Ansi.sgr(screen, palette16)) {
            val parts = run.text.split('\n')
            for ((k, part) in parts.withIndex()) {
                if (k > 0) { perLine.add(current); current = ArrayList() }
                if (part.isNotEmpty()) current.add(AnsiRun(part, run.style))
            }
        }
        perLine.add(current)
        while (perLine.isNotEmpty() && perLine.last().all { it.text.isBlank() && it.style.bg == null }) perLine.removeAt(perLine.size - 1)
        return perLine.map { runs -> runs.joinToString("") { it.text }.trimEnd() to lineStyle(runs) }
    }

    /** The spans of one line: its ANSI styles, or the highlighter's when it has none. */
    private fun lineStyle(runs: List<AnsiRun>): LineStyle {
        val plain = runs.joinToString("") { it.text }
        if (runs.all { it.style == AnsiStyle() }) return LineStyle(ArrayList(highlighter.highlight(plain.trimEnd())), null)
        // A background that runs on in blanks to the end of the line paints the whole row.
        val last = runs.lastOrNull()
        val rowBg = if (last != null && last.text.endsWith(' ') && last.style.bg != null) last.style.bg else null
        val spans = ArrayList<Span>()
        for (run in runs) spans.add(Span(run.text, spec(run.style)))
        // Trailing blanks are dropped: the row's fill, or nothing.
        while (spans.isNotEmpty() && spans.last().text.isBlank() && (rowBg != null || spans.last().style.background == null)) {
            spans.removeAt(spans.size - 1)
        }
        if (spans.isNotEmpty() && (rowBg != null || spans.last().style.background == null)) {
            spans[spans.size - 1] = spans.last().let { it.copy(text = it.text.trimEnd()) }
        }
        return LineStyle(spans, rowBg)
    }

    private fun textLine(style: LineStyle): TermLine =
        TermLine.Text(style.runs, null, style.rowBg?.let { it.toLong() and 0xFFFFFFFFL })

    /** An ANSI style as a span style: inverse swaps the colours, dim fades the foreground. */
    private fun spec(s: AnsiStyle): SpanStyleSpec {
        var fg = s.fg?.let { it.toLong() and 0xFFFFFFFFL }
        var bg = s.bg?.let { it.toLong() and 0xFFFFFFFFL }
        if (s.inverse) {
            val f = fg
            fg = bg ?: palette.background
            bg = f ?: palette.text
        }
        if (s.dim) fg = ((fg ?: palette.text) and 0xFFFFFFL) or 0x99000000L
        return SpanStyleSpec(fg, bg, s.bold, s.italic, false, s.underline)
    }

    private fun table(header: ArrayList<String>, rows: ArrayList<ArrayList<String>>): TermTable {
        val headerSpans = ArrayList<List<Span>>(header.map { cell(it) })
        val rowSpans = ArrayList<List<List<Span>>>(rows.map { row -> row.map { cell(it) } })
        return TermTable(header, rows, headerSpans, rowSpans)
    }

    private fun cell(text: String): List<Span> = highlighter.highlight(text).ifEmpty { listOf(Span("")) }

    private fun isPipeRow(t: String) = t.startsWith("|") && t.endsWith("|") && t.length > 1

    private fun cells(row: String, bar: Char): ArrayList<String> =
        ArrayList(row.trim().removePrefix(bar.toString()).removeSuffix(bar.toString()).split(bar).map { it.trim() })

    private companion object {
        val PIPE_SEPARATOR = Regex("""^\|?\s*:?-{3,}:?\s*(\|\s*:?-{3,}:?\s*)*\|?$""")
        val HEADING = Regex("""^(#{1,6})\s+(.+)$""")
        const val RULE_CHARS = "─━═-"
    }
}
