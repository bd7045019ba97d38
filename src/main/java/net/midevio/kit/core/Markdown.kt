/*
 * Turns markdown-like text into a list of MdBlock values whose text is held as lists of MdRun.
 * parseBlocks walks the lines once and tests each one against the line patterns in a fixed order.
 * Plain lines build up in a paragraph buffer, which is flushed whenever another kind of block
 * starts. Text inside blocks goes through inline, which splits it into styled runs, and the plain
 * stretches between those runs go through linked, which turns bare URLs into links. The file-link
 * patterns are rebuilt from ServerConfig.baseUrl each time they are read.
 */
package net.midevio.kit.core

import net.midevio.sessions.core.ServerConfig

object Markdown {
    /**
     * Groups 1 and 2 are a link's text and target, 3 is bold, 4 is code, 5 is star italic and 6 is
     * underscore italic. The alternatives are tried left to right, so a double star is taken as
     * bold before a single star can match. The underscore form needs no word character on either
     * side, so snake_case stays plain.
     */
    val INLINE = Regex("""\[([^\]]+)]\(([^)\s]+)\)|\*\*(.+?)\*\*|`([^`]+)`|\*([^*\s][^*]*?)\*|(?<!\w)_([^_\s][^_]*?)_(?!\w)""")
    val BULLET = Regex("""^\s*[-*+]\s+(.*)$""")
    val ORDERED = Regex("""^\s*(\d+)[.)]\s+(.*)$""")
    val HEADING = Regex("""^(#{1,6})\s+(.*?)\s*#*$""")
    val FENCE = Regex("""^\s*```\s*([\w+#.-]*)\s*$""")
    val QUOTE = Regex("""^\s*>\s?(.*)$""")
    /**
     * The backreference makes every marker the same character, so "* * *" is a rule but "-*-" is
     * not.
     */
    val RULE = Regex("""^\s*([-*_])(\s*\1){2,}\s*$""")
    /**
     * Matches a separator row such as "|---|:--:|", made of dash runs with optional alignment
     * colons and pipes.
     */
    val TABLE_SEP = Regex("""^\s*\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)*\|?\s*$""")
    val IMAGE_URL = Regex("""^https?://\S+\.(png|jpe?g|gif|webp|bmp)(\?\S*)?$""", RegexOption.IGNORE_CASE)
    val IMAGE_MD = Regex("""^!\[[^\]]*]\((\S+?)\)$""")
    // The app's file host is the app's server (its /share/ files), so these follow ServerConfig.
    private val fileHost get() = Regex.escape(ServerConfig.baseUrl.trimEnd('/'))
    /**
     * Each read builds a new Regex, so a change to baseUrl takes effect on the next parse. The
     * host is escaped so that its dots match only literal dots.
     */
    val FILE_URL get() = Regex("""^$fileHost/share/[\w.-]+\.[A-Za-z0-9]{1,6}$""")
    val FILE_MD get() = Regex("""^\[([^\]]+)]\(($fileHost/share/[\w.-]+\.[A-Za-z0-9]{1,6})\)$""")
    val BARE_URL = Regex("""\b(https?://|www\.)[^\s<>"`]+""", RegexOption.IGNORE_CASE)

    fun parseBlocks(text: String): List<MdBlock> {
        // Removing carriage returns lets CRLF input match the patterns that are anchored with $.
        val lines = text.replace("\r", "").split('\n')
        val blocks = mutableListOf<MdBlock>()
        val paragraph = mutableListOf<String>()

        // The buffered lines are trimmed and joined with single spaces, so a soft line break
        // becomes one space.
        fun flushPara() {
            if (paragraph.isNotEmpty()) {
                blocks += MdBlock.Paragraph(inline(paragraph.joinToString(" ") { it.trim() }))
                paragraph.clear()
            }
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val fence = FENCE.matchEntire(line)

            // Order decides ties. A fence comes first so its body is never parsed. An image is
            // tested before a file link. A rule is tested before a list, so "- - -" becomes a Rule
            // rather than a bullet.
            when {
                fence != null -> {
                    flushPara()
                    val body = mutableListOf<String>()
                    i++
                    while (i < lines.size && FENCE.matchEntire(lines[i]) == null) {
                        body += lines[i]
                        i++
                    }
                    blocks += MdBlock.Code(fence.groupValues[1], body.joinToString("\n"))
                }

                line.isBlank() -> flushPara()
                imageUrl(line) != null -> {
                    flushPara()
                    blocks += MdBlock.Image(imageUrl(line)!!)
                }

                fileLink(line) != null -> {
                    flushPara()
                    blocks += fileLink(line)!!
                }

                HEADING.matchEntire(line) != null -> {
                    flushPara()
                    val m = HEADING.matchEntire(line)!!
                    blocks += MdBlock.Heading(m.groupValues[1].length, inline(m.groupValues[2]))
                }

                RULE.matchEntire(line) != null -> {
                    flushPara()
                    blocks += MdBlock.Rule
                }

                // Consecutive quote lines merge into one Quote with a single run list, and empty
                // quoted lines are dropped. The loop ends with continue because i already points
                // past the block.
                QUOTE.matchEntire(line) != null -> {
                    flushPara()
                    val quoted = mutableListOf<String>()
                    while (i < lines.size) {
                        val block = QUOTE.matchEntire(lines[i]) ?: break
                        quoted += block.groupValues[1].trim()
                        i++
                    }
                    blocks += MdBlock.Quote(inline(quoted.filter { it.isNotEmpty() }.joinToString(" ")))
                    continue
                }

                // A table needs a pipe in this line and a separator on the next line. i += 2 skips
                // both of them. Rows end at the first line that is blank or has no pipe.
                line.contains('|') && i + 1 < lines.size && TABLE_SEP.matchEntire(lines[i + 1]) != null -> {
                    flushPara()
                    val header = cells(line).map(::inline)
                    val rows = mutableListOf<List<List<MdRun>>>()
                    i += 2
                    while (i < lines.size && lines[i].contains('|') && !lines[i].isBlank()) {
                        rows += cells(lines[i]).map(::inline)
                        i++
                    }
                    blocks += MdBlock.Table(header, rows)
                    continue
                }

                BULLET.matchEntire(line) != null || ORDERED.matchEntire(line) != null -> {
                    flushPara()
                    // first records whether the list opens as ordered. firstStart is that item's
                    // number, so "3. x" gives 3, and a bullet list gets 1.
                    val first = ORDERED.matchEntire(line) != null
                    val firstStart = ORDERED.matchEntire(line)?.groupValues?.get(1)?.toIntOrNull() ?: 1
                    val items = mutableListOf<List<MdRun>>()
                    val levels = mutableListOf<Int>()
                    val isOrdered = mutableListOf<Boolean>()
                    val baseIndent = line.length - line.trimStart().length
                    val stack = mutableListOf<Int>()
                    while (i < lines.size) {
                        val indent = lines[i].length - lines[i].trimStart().length
                        val ordered = ORDERED.matchEntire(lines[i]) != null
                        val m = (if (ordered) ORDERED else BULLET).matchEntire(lines[i]) ?: break
                        // Switching between ordered and bullet items at the base indent or
                        // shallower ends the list. A switch on a deeper, nested line stays in the
                        // list.
                        if (indent <= baseIndent && ordered != first) break
                        // stack holds the indents of the open levels. For example, indents 0, 2,
                        // 4, 2 leave the stack as [0], [0,2], [0,2,4], [0,2], which gives levels
                        // 0, 1, 2, 1.
                        while (stack.isNotEmpty() && stack.last() > indent) stack.removeAt(stack.size - 1)
                        if (stack.isEmpty() || stack.last() < indent) stack += indent
                        levels += stack.size - 1
                        isOrdered += ordered
                        var raw = m.groupValues.last()
                        i++
                        while (i < lines.size && lines[i].startsWith("  ") &&
                            BULLET.matchEntire(lines[i]) == null && ORDERED.matchEntire(lines[i]) == null
                        ) {
                            // A following line that starts with two spaces and is not a list item
                            // continues the current item, joined with a space.
                            raw = "$raw ${lines[i].trim()}"
                            i++
                        }
                        items += inline(raw)
                    }
                    // Levels are passed only when some item is nested, capped at 3. A flat list
                    // passes empty level and kind lists.
                    blocks += if (levels.any { it > 0 }) {
                        MdBlock.ListItems(first, firstStart, items, levels.map { minOf(it, 3) }, isOrdered)
                    } else {
                        MdBlock.ListItems(first, firstStart, items, emptyList(), emptyList())
                    }
                    continue
                }

                else -> paragraph += line
            }
            i++
        }
        flushPara()
        return blocks
    }

    /**
     * Accepts either a bare URL or [label](url) pointing to baseUrl/share/name.ext, where ext is 1
     * to 6 alphanumerics. Image extensions are rejected here. The kind is the lowercased
     * extension, and the label is null for a bare URL.
     */
    fun fileLink(line: String): MdBlock.File? {
        val raw = line.trim()
        val linked = FILE_MD.matchEntire(raw)
        val url = linked?.groupValues?.get(2) ?: raw
        if (!FILE_URL.matches(url) || imageUrl(url) != null) return null
        return MdBlock.File(url, url.substringAfterLast('.').lowercase(), linked?.groupValues?.get(1))
    }

    /**
     * Accepts ![alt](url) or a bare http(s) URL ending in an image extension, optionally followed
     * by a query string. It returns the URL itself.
     */
    fun imageUrl(line: String): String? {
        val raw = line.trim()
        val linked = IMAGE_MD.matchEntire(raw)?.groupValues?.get(1) ?: raw
        return if (IMAGE_URL.matches(linked)) linked else null
    }

    /**
     * Only one leading pipe and one trailing pipe are stripped, so "| a | b |" gives ["a", "b"].
     */
    fun cells(line: String) = line.trim()
        .removePrefix("|")
        .removeSuffix("|")
        .split('|')
        .map(String::trim)

    fun inline(line: String): List<MdRun> {
        val runs = mutableListOf<MdRun>()
        val links = BARE_URL.findAll(line).map { it.range }.toList()
        var at = 0
        INLINE.findAll(line).forEach { match ->
            if (match.groupValues[1].isEmpty() && links.any { match.range.first in it && match.range.first > it.first }) return@forEach
            if (match.range.first > at) runs += linked(line.substring(at, match.range.first), false, false)
            val groups = match.groupValues
            when {
                groups[1].isNotEmpty() -> runs += MdRun(groups[1], link = groups[2])
                groups[3].isNotEmpty() -> runs += linked(groups[3], bold = true, italic = false)
                groups[4].isNotEmpty() -> runs += MdRun(groups[4], code = true)
                groups[5].isNotEmpty() -> runs += linked(groups[5], bold = false, italic = true)
                else -> runs += linked(groups[6], bold = false, italic = true)
            }
            // at moves past each match, so the unstyled gaps between matches go to linked as plain
            // text.
            at = match.range.last + 1
        }
        if (at < line.length) runs += linked(line.substring(at), bold = false, italic = false)
        return runs
    }

    fun linked(text: String, bold: Boolean, italic: Boolean): List<MdRun> {
        val runs = mutableListOf<MdRun>()
        var at = 0
        BARE_URL.findAll(text).forEach { match ->
            var end = match.value.length
            // Drop trailing punctuation, but keep a ')' that closes an earlier '('
            while (end > 0 && match.value[end - 1] in "!\"',.?]_}*:;)") {
                if (match.value[end - 1] == ')' && match.value.substring(0, end).count { it == '(' } >= match.value.substring(0, end).count { it == ')' }) break
                end--
            }
            val url = match.value.substring(0, end)
            if (url.length <= 4 || url.endsWith("://")) return@forEach
            if (match.range.first > at) runs += MdRun(text.substring(at, match.range.first), bold, italic)
            val href = if (url.startsWith("www.", true)) "https://$url" else url
            runs += MdRun(url, bold, italic, link = href)
            // at is set to the end of the trimmed URL, so any punctuation cut from it starts the
            // next plain run.
            at = match.range.first + url.length
        }
        if (at < text.length) runs += MdRun(text.substring(at), bold, italic)
        return runs
    }
}
