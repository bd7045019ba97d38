package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import net.midevio.kit.ui.Poppins
import net.midevio.kit.ui.Seq1

/**
 * The brand wordmarks ("seq1", "seq1 sessions", "bold things"), rendered
 * in-line with their own styling.
 */
object Wordmarks {
    // `seq1` word-bounded, optionally followed by `sessions` (one or more spaces or tabs).
    val SEQ1 = Regex(
        """(?<![\w./@:~\\-])(seq1)(?:[ \t]+(sessions))?(?![\w@/\\-]|\.\w)""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Matches "boldthings" or "bold things" with at most one literal space (no tab), using the
     * same boundaries as SEQ1.
     */
    val BOLDTHINGS = Regex(
        """(?<![\w./@:~\\-])(bold[ ]?things)(?![\w@/\\-]|\.\w)""",
        RegexOption.IGNORE_CASE,
    )

    enum class Kind { SEQ1, SEQ1_SESSIONS, BOLDTHINGS }
    /**
     * end is exclusive (range.last + 1), so substring(start, end) is exactly the matched text.
     */
    data class Hit(val start: Int, val end: Int, val kind: Kind)

    val seq1Span = SpanStyle(
        color = Seq1.Display,
        fontSize = 1.15f.em,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic,
        fontFamily = Poppins,
        letterSpacing = 0.em,
    )

    val sessionsSpan = SpanStyle(
        color = Color(0xFFA89885),
        fontSize = 0.6088235f.em,
        fontWeight = FontWeight.Medium,
        fontStyle = FontStyle.Normal,
        fontFamily = Poppins,
        letterSpacing = 0.28.em,
    )

    val gapSpan = SpanStyle(
        fontSize = 1.15f.em,
        fontFamily = Poppins,
        letterSpacing = 0.15.em,
    )

    val boldthingsSpan = SpanStyle(
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic,
        fontFamily = Poppins,
        letterSpacing = 0.1.em,
    )

    // All wordmark hits in order of start; a hit overlapping an earlier one is dropped.
    private fun find(s: String): List<Hit> =
        (SEQ1.findAll(s).map {
            Hit(it.range.first, it.range.last + 1,
                if (it.groups[2] != null) Kind.SEQ1_SESSIONS else Kind.SEQ1)
        } +
            BOLDTHINGS.findAll(s).map { Hit(it.range.first, it.range.last + 1,
                Kind.BOLDTHINGS) })
            .sortedBy { it.start }
            .fold(mutableListOf<Hit>()) { acc, h ->
                if (acc.isEmpty() || h.start >= acc.last().end) acc.add(h)
                acc
            }

    fun append(s: String, brand: SpanStyle): AnnotatedString = buildAnnotatedString {
        var pos = 0
        // Plain text from the end of the last wordmark up to `end`, in the base style.
        fun plainTo(end: Int) {
            if (end > pos) {
                withStyle(brand) { append(s.substring(pos, end)) }
            }
        }
        for (h in find(s)) {
            plainTo(h.start)
            when (h.kind) {
                Kind.SEQ1 -> withStyle(seq1Span) { append(s.substring(h.start, h.end)) }
                Kind.SEQ1_SESSIONS -> {
                    // "seq1" is the first 4 characters, "sessions" the last 8
                    withStyle(seq1Span) { append(s.substring(h.start, h.start + 4)) }
                    // The gap is always one styled space, whatever run of spaces or tabs matched,
                    // so the output can be shorter than the input.
                    withStyle(gapSpan) { append(" ") }
                    withStyle(sessionsSpan) { append(s.substring(h.end - 8, h.end)) }
                }
                Kind.BOLDTHINGS -> withStyle(boldthingsSpan) { append(s.substring(h.start, h.end)) }
            }
            pos = h.end
        }
        // Appends the text after the last wordmark. Nothing is added when the string ends in a
        // wordmark, and empty input gives an empty string.
        plainTo(s.length)
    }

}
