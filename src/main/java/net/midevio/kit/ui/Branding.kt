package net.midevio.kit.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** The product line under "seq1" is set at this share of the mark's size (the inline wordmark spans: 0.6088em against 1.15em). */
private const val LINE_SCALE = 0.6088235f / 1.15f

/**
 * Measures the two-line wordmark at [size]: "seq1" in Poppins semibold italic, and [line] below
 * it in Poppins medium, tracked wide, in the muted wordmark colour. Each line is centred on its ink (the span from its first
 * glyph's left edge to its last glyph's right edge), so italic overhang doesn't skew it.
 */
fun wordmarkLayout(measurer: TextMeasurer, style: TextStyle, size: TextUnit, density: Density, line: String): WordmarkLayout {
    val seq1Style = style.copy(fontSize = size, fontFamily = Poppins, fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic, letterSpacing = 0.em)
    val lineStyle = style.copy(color = T.SessionsMuted, fontSize = size * LINE_SCALE, fontFamily = Poppins,
        fontWeight = FontWeight.Medium, fontStyle = FontStyle.Normal, letterSpacing = 0.28.em)
    val seq1 = measurer.measure("seq1", seq1Style, density = density)
    val sessions = measurer.measure(line, lineStyle, density = density)
    val seq1Ink = ink(seq1)
    val sessionsInk = ink(sessions)
    val width = maxOf(seq1Ink.width, sessionsInk.width, 0f)
    return WordmarkLayout(
        seq1, sessions,
        (width - seq1Ink.width) / 2f - seq1Ink.left,
        (width - sessionsInk.width) / 2f - sessionsInk.left,
        width,
        (seq1.size.height + sessions.size.height).toFloat(),
        seq1Ink, sessionsInk,
    )
}

private fun ink(layout: TextLayoutResult): Ink {
    val n = layout.layoutInput.text.length
    if (n == 0) return Ink(0f, 0f)
    return Ink(layout.getBoundingBox(0).left, layout.getBoundingBox(n - 1).right)
}

/**
 * The seq1 wordmark with [text] (uppercased) as its second line. [sizeSp] sizes the mark in sp;
 * [markDp], when given, in dp instead, so it ignores the font scale.
 */
@Composable
fun Seq1Wordmark(text: String, sizeSp: Int = 48, markDp: Int? = null) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val size = markDp?.let { with(density) { it.dp.toSp() } } ?: sizeSp.sp
    val layout = remember(text, size, density, measurer) {
        wordmarkLayout(measurer, TextStyle.Default, size, density, text.uppercase())
    }
    val w = with(density) { layout.width.toDp() }
    val h = with(density) { layout.height.toDp() }
    Canvas(Modifier.size(w, h).semantics { contentDescription = "seq1 $text" }) {
        drawText(layout.seq1, color = T.Display, topLeft = Offset(layout.seq1X, 0f))
        drawText(layout.sessions, color = T.SessionsMuted,
            topLeft = Offset(layout.sessionsX, layout.seq1.size.height.toFloat()))
    }
}

/** The "locked" tag shown above the sign-in panel while the app is locked. */
@Composable
fun LockBadge() {
    Text(
        "LOCKED",
        style = mono(10, FontWeight.Bold, Track.widest),
        color = T.Amber400,
        modifier = Modifier
            .border(Seq1Tokens.Stroke.Hairline, T.Amber400.copy(alpha = 0.4f), R4)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
