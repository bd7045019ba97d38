/*
 * Turns markdown text into a column of composables, one per parsed block, with all text styles
 * derived from a base style built from the caller's size, colour, weight and face. Inline content
 * of every text block goes through runs(), which turns bold, italic, code and link runs into an
 * AnnotatedString. Link runs become clickable spans that call openUrl with the run's address.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.core.Markdown
import net.midevio.kit.core.MdBlock
import net.midevio.kit.core.MdRun
import net.midevio.kit.ui.Mono
import net.midevio.kit.ui.Seq1

/**
 * Markdown laid out as blocks (headings, paragraphs, quotes, lists, code, images, files, tables,
 * rules) at [baseSize]; links open in the browser. [mono] sets the prose in the mono face.
 */
@Composable
fun MarkdownText(text: String, baseSize: TextUnit, color: Color, fontWeight: FontWeight, mono: Boolean = false) {
    // Parsing is remembered per text, so recompositions with the same string reuse the block list.
    val blocks = remember(text) { Markdown.parseBlocks(text) }
    // Line height scales with size, e.g. 14sp text gets 19.6sp lines.
    val base = TextStyle(fontSize = baseSize, lineHeight = baseSize * 1.4f, color = color, fontWeight = fontWeight,
        fontFamily = if (mono) Mono else FontFamily.Default)
    // Blocks are stacked with 6dp between them.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Heading size is baseSize times 1 + 0.1 × (4 − level), with level clamped to 1..3: level
        // 1 is 1.3×, level 2 is 1.2×, and level 3 or deeper is 1.1×. Code blocks use the mono face
        // at 0.9× on a faint full-width band.
        blocks.forEach { block ->
            when (block) {
                is MdBlock.Heading -> Text(runs(block.runs), style = base.copy(fontWeight = FontWeight.Bold,
                    fontSize = baseSize * (1f + 0.3f * (4 - block.level.coerceIn(1, 3)) / 3f)))
                is MdBlock.Paragraph -> Text(runs(block.runs), style = base)
                is MdBlock.Quote -> Row {
                    // The quote's left rule is 2dp wide, at least 16dp tall, and tinted with the
                    // text colour at 30% alpha.
                    Box(Modifier.width(2.dp).heightIn(min = 16.dp).background(color.copy(alpha = 0.3f)))
                    Text(runs(block.runs), style = base.copy(fontStyle = FontStyle.Italic), modifier = Modifier.padding(start = 8.dp))
                }
                is MdBlock.ListItems -> Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The counter starts at the list's start number and advances only on ordered
                    // items, so a bullet between numbered items does not use up a number.
                    var number = block.start
                    // A per-item ordered flag overrides the list's flag; items past the end of
                    // orderedAt fall back to block.ordered.
                    block.items.forEachIndexed { i, item ->
                        val ordered = block.orderedAt.getOrElse(i) { block.ordered }
                        // The post-increment shows the current number, e.g. start 3 gives "3."
                        // then "4.".
                        val mark = if (ordered) "${number++}." else "•"
                        // Each depth level indents 12dp; an item with no recorded depth sits at
                        // depth 0.
                        Row(Modifier.padding(start = (12 * block.depths.getOrElse(i) { 0 }).dp)) {
                            // The marker column is a fixed 22dp, so item texts start at the same x
                            // whether the marker is a bullet or a number.
                            Text(mark, style = base, modifier = Modifier.width(22.dp))
                            Text(runs(item), style = base)
                        }
                    }
                }
                is MdBlock.Code -> Text(block.text, style = base.copy(fontFamily = Mono, fontSize = baseSize * 0.9f),
                    modifier = Modifier.fillMaxWidth().background(Seq1.Display.copy(alpha = 0.06f)).padding(8.dp))
                is MdBlock.Image -> rememberChatBitmap(block.url)?.let {
                    // Nothing is drawn until rememberChatBitmap returns a bitmap. The image then
                    // fits the full width and is capped at 320dp tall. A File block shows its
                    // label, or the part of the address after the last slash, e.g.
                    // "docs/report.pdf" gives "report.pdf", as a single link.
                    Image(it, contentDescription = null, contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp))
                }
                is MdBlock.File -> Text(runs(listOf(MdRun(block.label ?: block.url.substringAfterLast('/'), link = block.url))), style = base)
                is MdBlock.Table -> Column {
                    // Every cell has weight 1, so cells split the row evenly. Columns line up only
                    // when rows have the same cell count as the header.
                    Row { block.header.forEach { Text(runs(it), style = base.copy(fontWeight = FontWeight.Bold), modifier = Modifier.weight(1f)) } }
                    // Body cells use the base style; only the header row is bold.
                    block.rows.forEach { row -> Row { row.forEach { Text(runs(it), style = base, modifier = Modifier.weight(1f)) } } }
                }
                // A 1dp full-width line in the text colour at 20% alpha.
                MdBlock.Rule -> Box(Modifier.fillMaxWidth().height(1.dp).background(color.copy(alpha = 0.2f)))
            }
        }
    }
}

/** Inline runs as styled text; a link run opens its address. */
private fun runs(runs: List<MdRun>): AnnotatedString = buildAnnotatedString {
    // Each run's flags become a SpanStyle whose null or unspecified fields inherit from the Text's
    // style. Code runs also get the mono face and a faint background.
    runs.forEach { r ->
        val style = SpanStyle(
            fontWeight = if (r.bold) FontWeight.Bold else null,
            fontStyle = if (r.italic) FontStyle.Italic else null,
            fontFamily = if (r.code) Mono else null,
            background = if (r.code) Seq1.Display.copy(alpha = 0.08f) else Color.Unspecified,
        )
        // Copied to a local so the null check smart-casts it for the link block.
        val link = r.link
        if (link != null) {
            // The link style adds teal and an underline on top of the run's own style.
            withLink(LinkAnnotation.Clickable(link, TextLinkStyles(SpanStyle(color = Seq1.Teal, textDecoration = TextDecoration.Underline))) {
                // The click listener calls openUrl with the run's link address.
                openUrl(link)
            }) { withStyle(style) { append(r.text) } }
        } else {
            // Non-link runs get only their own style.
            withStyle(style) { append(r.text) }
        }
    }
}
