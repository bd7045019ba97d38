package net.midevio.sessions.app.ui

import kotlin.text.Regex

val URL = Regex("""https?://[^\s<>"']+""")

/**
 * Splits [text] into alternating (chunk, isLink) pairs. Trailing punctuation is peeled off each
 * URL, except a closing `)` that balances an opening one inside it; matches no longer than a bare
 * scheme stay part of the plain text.
 */
fun split(text: String): ArrayList<Pair<String, Boolean>> {
    val out = ArrayList<Pair<String, Boolean>>()
    var last = 0
    for (m in URL.findAll(text)) {
        var cut = m.value
        while (cut.isNotEmpty() && cut.last() in ".,;:!?)]}") {
            if (cut.last() == ')' && cut.count { it == ')' } <= cut.count { it == '(' }) break
            cut = cut.dropLast(1)
        }
        if (cut.length > 8) {
            if (m.range.first > last) out += text.substring(last, m.range.first) to false
            out += cut to true
            // Advances past the kept part only, so peeled punctuation joins the next plain chunk.
            last = m.range.first + cut.length
        }
    }
    if (last < text.length) out += text.substring(last) to false
    return out
}
