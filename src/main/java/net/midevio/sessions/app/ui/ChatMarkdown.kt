/*
 * Turns kit/core's markdown blocks and inline runs into Compose layouts for the chat and the
 * cards, and passes the chat's reactions down to list rows. mdRuns styles a list of runs as
 * annotated text, and MdBlockView lays out each block kind around it. The media flag switches
 * images, file cards and link previews on, and trusted lets them load. LinkedText does the same
 * job for plain text by marking the bare URLs that split finds. ChatLocals provides the reaction
 * state through LocalChatReacting, whose default has no reactions and no handler.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.core.Markdown
import net.midevio.kit.core.MdBlock
import net.midevio.kit.core.MdRun
import net.midevio.kit.ui.GridTable
import net.midevio.kit.ui.Mono
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.ChatMessage

// Markdown as the chat and the cards lay it out, over kit/core's Markdown blocks and runs.

/** Text whose bare URLs are tappable links (see [split]). */
@Composable
fun LinkedText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // The annotated string is rebuilt only when the text changes; style and colour go straight to
    // Text.
    val linked = remember(text) {
        buildAnnotatedString {
            for ((chunk, isLink) in split(text)) {
                if (isLink) {
                    // The link chunk is used as its own URL, so tapping it opens exactly the text
                    // shown.
                    withLink(LinkAnnotation.Url(chunk)) {
                        withStyle(SpanStyle(color = Seq1.Teal, textDecoration = TextDecoration.Underline)) { append(chunk) }
                    }
                } else append(chunk)
            }
        }
    }
    Text(linked, modifier, color = color, style = style, maxLines = maxLines, overflow = overflow)
}

/** Inline runs as styled text: bold, italic, code in mono on a tint, links underlined. */
fun mdRuns(runs: List<MdRun>): AnnotatedString = buildAnnotatedString {
    for (run in runs) {
        // Null and Unspecified leave the surrounding style in force, so a plain run adds no
        // styling.
        val style = SpanStyle(
            fontWeight = if (run.bold) FontWeight.Bold else null,
            fontStyle = if (run.italic) FontStyle.Italic else null,
            fontFamily = if (run.code) FontFamily.Monospace else null,
            background = if (run.code) Color.White.copy(alpha = 0.08f) else Color.Unspecified,
        )
        val link = run.link
        if (link != null) {
            withLink(LinkAnnotation.Url(link)) {
                // The link style is merged over the run's own style, so a bold link stays bold
                // while it turns teal and underlined.
                withStyle(style.merge(SpanStyle(color = Seq1.Teal, textDecoration = TextDecoration.Underline))) {
                    append(run.text)
                }
            }
        } else withStyle(style) { append(run.text) }
    }
}

/**
 * One markdown block. With [media], images and file links of the app's file host show as
 * pictures and file cards, and a paragraph's links get preview cards; [trusted] lets them load.
 */
@Composable
internal fun MdBlockView(block: MdBlock, style: TextStyle, color: Color, media: Boolean, trusted: Boolean) {
    // The dim colour keeps 60% of the given alpha, so 1.0 becomes 0.6; quotes, list markers, code
    // labels, rules and previews use it.
    val dim = color.copy(alpha = color.alpha * 0.6f)
    // Headings scale the body size by 1.4 minus 0.1 per level, so level 1 is 1.3 times the body
    // and level 4 matches it.
    when (block) {
        is MdBlock.Heading -> Text(
            mdRuns(block.runs),
            Modifier.testTag("md-heading"),
            style = style.copy(fontWeight = FontWeight.Bold, fontSize = style.fontSize * (1.4f - 0.1f * block.level)),
        )
        is MdBlock.Paragraph -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(mdRuns(block.runs), Modifier.testTag("md-paragraph"), style = style)
            if (media) {
                // Each distinct link in the paragraph gets one preview card, even when it appears
                // more than once.
                for (url in block.runs.mapNotNull { it.link }.distinct()) LinkPreviewCard(url, style, dim, trusted)
            }
        }
        is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min).testTag("md-quote")) {
            // The row's height is its minimum intrinsic height, so the quote bar spans exactly the
            // height of the text.
            Box(Modifier.width(2.dp).fillMaxHeight().background(Seq1.Teal.copy(alpha = 0.45f), RoundedCornerShape(1.dp)))
            Spacer(Modifier.width(8.dp))
            Text(mdRuns(block.runs), style = style.copy(fontStyle = FontStyle.Italic, color = dim))
        }
        is MdBlock.ListItems -> Column(Modifier.testTag("md-list")) {
            // Running numbers per depth; a deeper level restarts when a shallower one advances.
            val counters = IntArray(4)
            // Depths of 0, 1, 1 and 0 number the items 1, 1, 2 and 2 with start 1, because the
            // second depth-0 item clears the depth-1 counter.
            block.items.forEachIndexed { i, runs ->
                val depth = block.depths.getOrElse(i) { 0 }.coerceIn(0, 3)
                counters[depth]++
                for (deeper in depth + 1 until 4) counters[deeper] = 0
                // A per-item ordered flag wins, and the block's flag covers items that have none.
                val ordered = block.orderedAt.getOrElse(i) { block.ordered }
                // Ordered markers count from start, so start 3 gives 3., 4. and so on.
                val marker = if (ordered) "${block.start + counters[depth] - 1}." else BULLETS[depth]
                Row(Modifier.padding(start = (depth * 16).dp, top = 1.dp, bottom = 1.dp)) {
                    // Marker columns have a fixed width, so item text lines up at each depth.
                    Text(marker, Modifier.width(if (ordered) 22.dp else 12.dp), style = style.copy(color = dim))
                    Spacer(Modifier.width(6.dp))
                    Text(mdRuns(runs), style = style)
                }
            }
        }
        is MdBlock.Code -> Column(
            Modifier.fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.25f), RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .testTag("md-code"),
        ) {
            if (block.lang.isNotEmpty()) Text(block.lang.uppercase(), style = mono(9), color = dim)
            // Code keeps its line breaks without wrapping and scrolls sideways instead.
            Box(Modifier.horizontalScroll(rememberScrollState())) {
                Text(block.text, style = style.copy(fontFamily = Mono, fontSize = 11.sp), softWrap = false)
            }
        }
        is MdBlock.Image -> if (media) ChatImage(block.url, style, trusted) else LinkedText(block.url, style, color)
        is MdBlock.File ->
            if (media) Box(Modifier.testTag("md-file")) { ChatFileCard(block.url, block.ext, block.label, style, dim) }
            else LinkedText(block.label ?: block.url, style, color)
        // GridTable scrolls vertically inside, so in a list it needs a bounded height.
        is MdBlock.Table -> Box(Modifier.horizontalScroll(rememberScrollState()).heightIn(max = 480.dp).testTag("md-table")) {
            // The header and rows are copied into ArrayLists before they are passed to GridTable.
            GridTable(
                ArrayList(block.header.map { mdRuns(it) }),
                ArrayList(block.rows.map { row -> row.map { mdRuns(it) } }),
                style,
                style.copy(fontWeight = FontWeight.Bold),
                color.copy(alpha = 0.2f),
                Color.White.copy(alpha = 0.05f),
            )
        }
        MdBlock.Rule -> Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(dim))
    }
}

/** The chat's reactions and reacting, for the rows of the list. */
internal class ChatReacting(
    val reactions: Map<String, List<String>>,
    val onReact: ((ChatMessage, String) -> Unit)?,
)

/**
 * Rows composed outside ChatLocals see no reactions and cannot react.
 */
internal val LocalChatReacting = compositionLocalOf { ChatReacting(emptyMap(), null) }

@Composable
internal fun ChatLocals(
    reactions: Map<String, List<String>>,
    onReact: (ChatMessage, String) -> Unit,
    content: @Composable () -> Unit,
) {
    // Rows beneath this read the reactions and the react handler from LocalChatReacting instead of
    // taking them as parameters.
    CompositionLocalProvider(LocalChatReacting provides ChatReacting(reactions, onReact), content = content)
}
