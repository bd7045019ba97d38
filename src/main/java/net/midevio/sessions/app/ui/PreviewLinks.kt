package net.midevio.sessions.app.ui

import net.midevio.sessions.core.LinkPreview
import net.midevio.sessions.core.QuestionOption

/**
 * Pulls the links out of a question and its options as preview targets and strips them from
 * the text. A question line with links leaves the body unless its remaining prose runs past
 * 60 characters; each option gets a link-free label and description.
 */
internal object PreviewLinks {
    // Markdown inline link: [label](url). The label excludes ']' and newlines and is at most
    // 80 characters.
    private val MD_LINK = Regex("\\[([^\\]\\n]{1,80})]\\((https?://[^)\\s]+)\\)")

    fun of(question: String, options: List<QuestionOption>): QuestionLinks {
        val previews = LinkedHashMap<String, PreviewTarget>() // url → target (first wins)
        val kept = mutableListOf<String>()

        for (line in question.lines()) {
            val mdMatches = MD_LINK.findAll(line).toList()

            // Bare URLs: markdown links are blanked out first so their URLs aren't counted twice.
            val lineWithoutMd = MD_LINK.replace(line, " ")
            // Pieces whose second is true are URLs, the rest plain text.
            val lineSplit = Linkify.split(lineWithoutMd)
            val bareUrls = lineSplit.filter { it.second }.map { it.first }

            if (mdMatches.isEmpty() && bareUrls.isEmpty()) {
                kept += line
                continue
            }

            // The line's prose without its links; it stays in the body only if longer than
            // 60 characters.
            val nonUrlText = strip(line)
            for (m in mdMatches) {
                addTarget(previews, m.groupValues[1], m.groupValues[2])
            }
            for (u in bareUrls) {
                // A lone bare URL on a short line is labelled by that line's prose; otherwise the
                // label is left blank and falls back to the URL's slug.
                val label = if (mdMatches.isEmpty() && bareUrls.size == 1 && nonUrlText.length <= 60) nonUrlText else ""
                addTarget(previews, label, u)
            }
            // Prose of 60 characters or fewer is dropped from the body, since it survives as the
            // link label.
            if (nonUrlText.length > 60) kept += nonUrlText
        }

        // option label → (link-free label, link-free description)
        val shortOptions = LinkedHashMap<String, Pair<String, String>>(((options.size / 0.75f) + 1).toInt().coerceAtLeast(16))
        for (o in options) {
            // Bare URLs from both fields, then markdown-link targets.
            val combined = Linkify.split(o.label) + Linkify.split(o.description)
            val urisFound = combined.filter { it.second }.map { it.first }.toMutableList()
            // Joined with a newline, which the label pattern excludes, so no match can span label
            // and description.
            for (m in MD_LINK.findAll(o.label + "\n" + o.description)) urisFound += m.groupValues[2]
            // The link-free label names the option's previews; a link-only label falls back to
            // the first URL's slug.
            val label = strip(o.label).ifBlank { slug(urisFound.firstOrNull() ?: "") }
            // A URL in both fields is added once; putIfAbsent keeps whichever label reached it
            // first, question or option.
            for (u in urisFound.distinct()) addTarget(previews, label, u)
            shortOptions[o.label] = label to strip(o.description)
        }
        // Dropped lines can leave runs of blank lines, which collapse to a single blank line.
        val cleaned = kept.joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()
        return QuestionLinks(cleaned, previews.values.toList(), shortOptions)
    }

    private fun addTarget(map: LinkedHashMap<String, PreviewTarget>, label: String, url: String) {
        val clean = label.trim().ifBlank { slug(url) }
        map.putIfAbsent(url, PreviewTarget(clean, url))
    }

    /**
     * A readable label from the URL's last meaningful path segment (extension dropped, dashes
     * and underscores as spaces), or the URL's host when there is none.
     */
    fun slug(url: String): String {
        // For example, a URL ending "/docs/getting_started.html?v=2" gives "getting started".
        val path = url.substringAfter("://").substringBefore('#').substringBefore('?')
        // drop(1) removes the host; "index." files are skipped, so ".../guide/index.html" gives
        // "guide".
        val segs = path.split('/').drop(1).filter { it.isNotBlank() && !it.startsWith("index.") }
        val last = segs.lastOrNull()?.substringBeforeLast('.')?.replace('-', ' ')?.replace('_', ' ')
        return last?.takeIf { it.isNotBlank() } ?: LinkPreview.hostOf(url)
    }

    // Characters trimmed from both ends of stripped text.
    private const val SEPARATORS = " \t:–—-·•*>|"

    /** Replaces markdown links with their labels, drops bare URLs and trims [SEPARATORS] from both ends. */
    private fun strip(s: String): String {
        // Markdown links become their labels before URLs are removed, so link text survives while
        // bare URLs go.
        val ns = Linkify.split(MD_LINK.replace(s) { it.groupValues[1] })
            .filterNot { it.second }
            .joinToString("") { it.first }
        return ns.trim(*SEPARATORS.toCharArray())
    }
}
