/*
 * Draws a terminal session screen in Compose. TerminalView keys TerminalBody on the session and
 * its sticky instance id. TerminalBody opens a TerminalSession and renders its stream of screens
 * into TermLine lists away from the main thread. Those lists pass through a SelectionFreeze into
 * TerminalScrollback, which draws each line with TermLineView. TermLineView sends block-glyph
 * lines through blockLines to a cell grid, gives other text a hanging indent taken from its
 * leading marker, and hands tables and code to TableView and CodeFence, which ProseItemView also
 * uses for assistant prose. Key presses and composer submissions release the freeze and then send
 * to the session from a coroutine.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import net.midevio.kit.ui.GridTable
import net.midevio.kit.ui.Mono
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.ProseItem
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.Span
import net.midevio.sessions.core.SpanStyleSpec
import net.midevio.sessions.core.TermLine
import net.midevio.sessions.core.TermTable
import net.midevio.sessions.core.TerminalPalette
import net.midevio.sessions.core.TerminalRenderer
import net.midevio.sessions.core.TerminalSession
import net.midevio.sessions.core.stateFrames

// Terminal session screen: header, scrollback, key bar and composer.

/** The dark terminal palette. */
val P: TerminalPalette = TerminalPalette.Dark

private val TermTight = TextStyle(
    color = Seq1.TermText, fontSize = 11.sp, fontFamily = Mono, lineHeight = 14.3.sp,
)

/** The screen font: mono 11sp on a 14.5sp line. */
val TermGrid = TextStyle(
    color = Seq1.TermText, fontSize = 11.sp, fontFamily = Mono, lineHeight = 14.5.sp,
)

/**
 * Base style for prose blocks; each block copies it and overrides line height, colour, size or
 * style as needed.
 */
val Prose13 = TextStyle(
    color = Seq1.TermText, fontSize = 13.sp, fontFamily = Mono, lineHeight = 20.sp,
)

/** Bullet characters per nesting depth. */
val BULLETS = listOf("•", "◦", "–", "▸")

/**
 * Colour set that TermComposer hands to InputField for the terminal composer.
 */
val TermInputPalette = InputPalette(
    Seq1.TermText,
    Seq1.Lilac,
    Seq1.TermText.copy(alpha = 0.15f),
    Seq1.TermText.copy(alpha = 0.3f),
    Seq1.TermText.copy(alpha = 0.5f),
)

/**
 * A code block: an optional upper-cased language label over a pane with a 2dp accent bar on the
 * left; the lines don't wrap and scroll sideways.
 */
@Composable
internal fun CodeFence(lang: String, lines: List<List<Span>>) {
    Column(Modifier.padding(top = 2.dp, bottom = 8.dp)) {
        // The label row appears only for a non-empty language, so Pre blocks, which pass an empty
        // one, have no label.
        if (lang.isNotEmpty()) {
            Text(
                lang.uppercase(),
                style = TermGrid.copy(color = Color(P.codeLang), fontSize = 9.sp, letterSpacing = 0.1.em),
                modifier = Modifier.padding(bottom = 3.dp),
            )
        }
        // IntrinsicSize.Min makes the row exactly as tall as its text, so the fillMaxHeight accent
        // bar matches the code height. The shape rounds only the right corners, which leaves the
        // bar's edge square.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .background(Color(P.codeFenceBg), RoundedCornerShape(0.dp, 4.dp, 4.dp, 0.dp))
        ) {
            Box(
                Modifier.width(2.dp).fillMaxHeight().background(Color(P.codeFenceBorder))
            )
            // With softWrap off inside a horizontal scroll, long lines run past the pane instead
            // of wrapping.
            Box(Modifier.horizontalScroll(rememberScrollState())) {
                Text(
                    buildAnnotatedString {
                        // A newline goes between lines but not after the last one, so lines a and
                        // b give "a\nb" with no trailing empty row.
                        lines.forEachIndexed { index, line ->
                            if (index > 0) append('\n')
                            append(spans(line))
                        }
                    },
                    style = TermGrid,
                    softWrap = false,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/** The key bar above the composer; each key sends its action, an empty action is a separator. */
@Composable
fun KeyBar(send: (String) -> Unit) {
    // End padding grows by the current LocalFabInset value on top of the fixed 8dp.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Seq1.TermKeyBar)
            .padding(start = 8.dp, end = 8.dp + LocalFabInset.current, top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pairs of label and action, where the action string is what send receives. For example, ⏎
        // sends "Enter" and Y sends a lowercase "y". The two "|" entries have empty actions and
        // become separators.
        val keys = listOf(
            "↑" to "Up", "↓" to "Down", "TAB" to "Tab", "⏎" to "Enter", "ESC" to "Escape",
            "|" to "", "Y" to "y", "N" to "n", "|" to "", "1" to "1", "2" to "2", "3" to "3", "4" to "4",
        )
        for ((label, action) in keys) {
            // An empty action draws a 1×14dp divider with no click handler instead of a key.
            if (action.isEmpty()) {
                Box(Modifier.width(1.dp).height(14.dp).background(Seq1.Lilac.copy(alpha = 0.15f)))
            } else {
                // Keys split the row width by equal weight, each clamped to 28–72dp. The padding
                // comes after clickable, so the whole pill is the tap area.
                Text(
                    label,
                    style = mono(10),
                    color = Seq1.Lilac,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(min = 28.dp, max = 72.dp)
                        .background(Seq1.Lilac.copy(alpha = 0.1f), RoundedCornerShape(3.dp))
                        .border(1.dp, Seq1.Lilac.copy(alpha = 0.25f), RoundedCornerShape(3.dp))
                        .clickable { send(action) }
                        .padding(horizontal = 4.dp, vertical = 5.dp),
                )
            }
        }
    }
}

/** The mono-caps model badge in its model colour; nothing for a model without a colour. */
@Composable
fun ModelPill(label: String) {
    // Draws nothing when Seq1 has no colour for this label. Otherwise that colour drives the text,
    // a 10% fill and a 60% border.
    val colour = Seq1.modelColour(label) ?: return
    Text(
        label.uppercase(), style = mono(9, letterSpacing = Track.widest), color = colour,
        modifier = Modifier
            .background(colour.copy(alpha = 0.1f), RoundedCornerShape(3.dp))
            .border(1.dp, colour.copy(alpha = 0.6f), RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}

/** One block of assistant prose: paragraph, list, heading, rule, code, quote or table. */
@Composable
fun ProseItemView(item: ProseItem) {
    when (item) {
        is ProseItem.Paragraph -> Text(
            spans(item.spans),
            Modifier.padding(bottom = 8.dp),
            style = Prose13.copy(lineHeight = 20.sp),
        )

        is ProseItem.ListBlock -> Column(Modifier.padding(start = 4.dp, bottom = 8.dp)) {
            // Running numbers per depth; a deeper level restarts when a shallower one advances.
            val counters = IntArray(4)
            // depths may be shorter than items, so a missing depth counts as 0. Any depth is
            // clamped to 0..3 so it can index both counters and BULLETS.
            item.items.forEachIndexed { index, entry ->
                val depth = item.depths.getOrElse(index) { 0 }.coerceIn(0, 3)
                // Bump this depth and zero every deeper one. For depths 0,1,1,0,1 the top entries
                // count 1 then 2, while the depth-1 counter goes 1, 2, resets at the second top
                // entry, then reads 1.
                counters[depth]++
                for (deeper in depth + 1 until 4) counters[deeper] = 0
                // Only top-level entries of an ordered list show a number. Nested entries, and all
                // entries of an unordered list, use their depth's bullet.
                val marker = if (item.ordered && depth == 0) "${counters[0]}." else BULLETS[depth]
                // Each depth indents a further 18dp, so depth 3 starts 54dp in.
                Row(Modifier.padding(start = (depth * 18).dp, top = 2.dp, bottom = 2.dp)) {
                    // Markers sit right-aligned in a fixed column, 22dp for numbers and 12dp for
                    // bullets, so entry text lines up within a depth.
                    Text(
                        marker,
                        Modifier.width(if (item.ordered && depth == 0) 22.dp else 12.dp),
                        style = Prose13.copy(color = Seq1.TermText.copy(alpha = 0.55f), textAlign = TextAlign.End),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(spans(entry), style = Prose13.copy(lineHeight = 19.5.sp))
                }
            }
        }

        is ProseItem.Heading -> Text(
            spans(item.spans),
            Modifier.padding(top = 10.dp, bottom = 4.dp),
            style = Prose13.copy(
                color = Color(P.headerColor), fontSize = (16 - item.level).sp, fontWeight = FontWeight.Bold,
            ),
        )

        // Rule is an object case, so it is matched without is.
        ProseItem.Rule -> Box(
            Modifier
                .padding(vertical = 8.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(P.hrBorder))
        )

        is ProseItem.CodeFence -> CodeFence(item.lang, item.lines.map { listOf(Span(it)) })
        is ProseItem.Pre -> CodeFence("", item.lines)
        is ProseItem.Quote -> Row(Modifier.padding(bottom = 8.dp).height(IntrinsicSize.Min)) {
            // The Row's intrinsic-min height lets this 2dp bar fill exactly the height of the
            // quoted text.
            Box(
                Modifier
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(Seq1.Lilac.copy(alpha = 0.45f), RoundedCornerShape(1.dp))
            )
            Spacer(Modifier.width(10.dp))
            Text(
                spans(item.spans),
                style = Prose13.copy(
                    color = Seq1.TermText.copy(alpha = 0.75f), fontStyle = FontStyle.Italic, lineHeight = 20.sp,
                ),
            )
        }

        is ProseItem.Table -> TableView(item.table, true)
    }
}

/** A table in prose (larger type) or terminal (grid type) sizing. */
@Composable
fun TableView(table: TermTable, prose: Boolean) {
    // Prose tables use 12.5sp on a 17sp line. Terminal tables shrink the grid font to 10.5sp and
    // keep its 14.5sp line.
    val base = if (prose) {
        Prose13.copy(fontSize = 12.5.sp, lineHeight = 17.sp)
    } else {
        TermGrid.copy(fontSize = 10.5.sp)
    }
    // Every header cell and body cell is turned into an AnnotatedString with spans before
    // GridTable receives it.
    val header = table.headerSpans.map { spans(it) }
    val rows = table.rowSpans.map { row -> row.map { spans(it) } }
    // The header style is the body style in the header colour and bold, and the table's height is
    // capped at 480dp.
    GridTable(
        header,
        rows,
        base,
        base.copy(color = Color(P.headerColor), fontWeight = FontWeight.Bold),
        Color(P.tableBorder),
        Color(P.tableHdrBg),
        Modifier.padding(top = 2.dp, bottom = 8.dp).heightIn(max = 480.dp),
        10.dp,
        5.dp,
    )
}

/** The terminal composer: a 1dp hairline over the shared input field. */
@Composable
internal fun TermComposer(
    onTyping: () -> Unit,
    onSubmit: (String) -> Unit,
    room: String,
    enabled: Boolean,
    api: SessionsApi?,
) {
    // Holds the field's text across recompositions; the effect below resets it whenever room
    // changes.
    var draft by remember { mutableStateOf("") }
    val region = Region.TERMINAL
    // The lambda given to rememberComposerAttach replaces draft with whatever text it is called
    // with. The returned id is passed on to InputField.
    val fieldId = rememberComposerAttach(api, region, room) { draft = it }
    // The lambda reads draft when it runs, not when it is created, so it submits the text current
    // at that moment.
    val submit = { onSubmit(draft) }
    // A new room starts from an empty draft.
    LaunchedEffect(room) { draft = "" }
    Column(Modifier.fillMaxWidth().background(Seq1.TermComposer)) {
        // 1px top hairline.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.TermText.copy(alpha = 0.08f)))
        // Each edit calls onTyping before storing the new text in draft.
        InputField(
            room, draft, { onTyping(); draft = it }, TermInputPalette, enabled, submit, region, fieldId,
        )
    }
}

/** A rendered terminal line, as the renderer hands it to the terminal's body. */
typealias Block = TermLine

// ── Block body ────────────────────────────────────────────────────────────────

/**
 * Splits a line containing block glyphs into grid segments (runs of block glyphs, with the spaces
 * between them) and text segments; null when the line has no block glyph.
 */
private fun blockLines(
    spans: List<Span>,
    color: Color,
): List<LineSeg>? {
    // Lines with no block glyph return null, and the caller then draws them as ordinary text.
    if (spans.none { span -> span.text.any { isBlockGlyph(it) } }) return null
    // Spans are flattened into one cell per character, each carrying its span's style, so segments
    // can be cut at any character.
    val cells = ArrayList<Pair<Char, SpanStyleSpec>>()
    for (span in spans) {
        var style = span.style
        // An opaque black background is dropped.
        if (style.background == 4278190080L) style = style.copy(background = null)
        for (ch in span.text) cells.add(ch to style)
    }
    val segments = ArrayList<LineSeg>()
    var i = 0
    while (i < cells.size) {
        // A grid run starts at a block glyph and covers later glyphs and spaces, but ends at the
        // last glyph. For "██ █  x" the grid is "██ █", and the two spaces plus x become the
        // following text segment.
        if (isBlockGlyph(cells[i].first)) {
            var last = i
            var j = i
            while (j < cells.size) {
                if (!isBlockGlyph(cells[j].first) && cells[j].first != ' ') break
                if (isBlockGlyph(cells[j].first)) last = j
                j++
            }
            segments.add(
                LineSeg.Grid(
                    (i..last).map { k ->
                        val (ch, style) = cells[k]
                        // A cell with no foreground takes the line colour passed in, and a cell
                        // with no background keeps null.
                        BlockCell(ch, style.color?.let { Color(it) } ?: color, style.background?.let { Color(it) })
                    }
                )
            )
            // Scanning resumes right after the last glyph, so trailing spaces are left for the
            // next text segment.
            i = last + 1
            continue
        }
        // Neighbouring characters with equal styles merge into one Span, so a text segment holds
        // only as many spans as it has style changes.
        val run = ArrayList<Span>()
        while (i < cells.size && !isBlockGlyph(cells[i].first)) {
            val (ch, style) = cells[i]
            val previous = run.lastOrNull()
            if (previous != null && previous.style == style) {
                run[run.lastIndex] = Span(previous.text + ch, style)
            } else {
                run.add(Span(ch.toString(), style))
            }
            i++
        }
        // A text segment is never empty, because this branch is only reached on a non-glyph cell.
        segments.add(LineSeg.Text(run))
    }
    return segments
}

// TermLineView — one tmux line: text, heading, divider, table, or code fence.
@Composable
fun TermLineView(line: TermLine) {
    // Base modifier for every branch; text rows that have a background extend it to the full
    // width.
    val mod = Modifier
    when (line) {
        is TermLine.Heading -> {
            // Level 1 headings get 12sp, level 2 gets 11.5sp, and any other level gets the grid's
            // 11sp.
            val size = when (line.level) {
                1 -> 12.sp; 2 -> 11.5.sp; else -> 11.sp
            }
            Column(mod) {
                Text(
                    spans(line.spans),
                    style = TermGrid.copy(color = Color(P.headerColor), fontSize = size, fontWeight = FontWeight.Bold),
                )
                // An underlined heading gets a full-width 1dp line in the header border colour
                // below it.
                if (line.underline) Box(Modifier.fillMaxWidth().height(1.dp).background(Color(P.headerBorder)))
            }
        }

        is TermLine.Text -> {
            val bg = line.rowBackground
            val rgb = line.color
            // A line with no colour of its own falls back to the default terminal text colour.
            val lineFill = rgb?.let { Color(it) } ?: Seq1.TermText
            // Lines with block glyphs are drawn cell by cell; remembered per spans and colour.
            val diagram = remember(line.spans, lineFill) { blockLines(line.spans, lineFill) }
            // A block-glyph line draws its segments and returns early, skipping the hanging-indent
            // text path below.
            diagram?.let {
                BlockGlyphLine(it, lineFill, if (bg != null) mod.fillMaxWidth().background(Color(bg)) else mod)
                return
            }
            // Hanging indent: leading spaces plus an optional list/status marker, at most 24 cells.
            val body = run {
                // Appending stops once the text passes 40 characters, which is enough to measure
                // an indent capped at 24.
                val b = StringBuilder()
                for (s in line.spans) {
                    b.append(s.text)
                    if (b.length > 40) break
                }
                // Skips leading spaces, then one marker character from the set, then the spaces
                // after it.
                var i = 0
                while (i < b.length && b[i] == ' ') i++
                if (i < b.length && b[i] in "⎿●❯✻✶✢✳│•·*+-›▸⏺") {
                    i++
                    while (i < b.length && b[i] == ' ') i++
                }
                // A line made only of spaces and a marker gets no indent; otherwise the count is
                // capped at 24. For "  • item" the result is 4.
                if (i >= b.length) 0 else i.coerceAtMost(24)
            }
            val fill = rgb?.let { Color(it) } ?: Seq1.TermText
            val rowStyle = TermGrid.copy(
                color = fill,
                textIndent = if (body > 0) {
                    // restLine is the font size × body × 0.6, so 4 cells at 11sp give 26.4sp. The
                    // first line keeps no indent, and wrapped lines line up under the text.
                    TextIndent(restLine = (TermGrid.fontSize.value * (body * 0.6f)).sp)
                } else {
                    null
                },
            )
            // When a row background is set, it spans the whole width rather than only the text.
            Text(
                spans(line.spans), style = rowStyle,
                modifier = bg?.let { mod.fillMaxWidth().background(Color(it)) } ?: mod,
            )
        }

        is TermLine.Rule -> Box(
            mod
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .height(1.dp)
                .background(Color(P.hrBorder))
        )

        is TermLine.Table -> TableView(line.table, prose = false)
        is TermLine.CodeFence -> CodeFence(line.lang, line.lines.map { listOf(Span(it)) })
    }
}

/** Styled spans as an annotated string; code spans get the mono font and the code background. */
fun spans(list: List<Span>): AnnotatedString = buildAnnotatedString {
    for (span in list) {
        val style = span.style
        val code = style.code
        // Unspecified lets the surrounding TextStyle colour show through.
        val fg = style.color?.let { Color(it) } ?: Color.Unspecified
        // An explicit background wins. Otherwise code spans get the code background and other
        // spans get none.
        val bg = style.background?.let { Color(it) } ?: if (code) Color(P.codeBg) else Color.Unspecified
        // The null weight, style, family and decoration values leave whatever the enclosing style
        // sets.
        withStyle(
            SpanStyle(
                color = fg,
                fontWeight = if (style.bold) FontWeight.Bold else null,
                fontStyle = if (style.italic) FontStyle.Italic else null,
                fontFamily = if (code) Mono else null,
                background = bg,
                textDecoration = if (style.underline) TextDecoration.Underline else null,
            )
        ) {
            append(span.text)
        }
    }
}

/** The session body: header, error line, question split with the scrollback, key bar and composer. */
@Composable
fun TerminalBody(
    model: SessionsViewModel,
    session: String,
    instanceId: String?,
    showBack: Boolean,
    onBack: () -> Unit,
    showHeader: Boolean,
    onExpand: (() -> Unit)?,
    actions: (@Composable () -> Unit)?,
) {
    // Fails at once if Platform has not been installed, since screenFrame below needs it.
    val app = Platform.current ?: error("Platform.install() not called")
    val frame by model.state.collectAsStateWithLifecycle()
    // Falls back to the raw session name when there is no frame yet or no label for this session.
    val title = frame?.labels?.get(session) ?: session
    val modelName = frame?.models?.get(session)
    // This and the other session-keyed remembers are rebuilt when session changes.
    val term = remember(session) { TerminalSession(model.api, session, null) }
    val scope = rememberCoroutineScope()
    var error by remember(session) { mutableStateOf<String?>(null) }
    val renderer = remember(session) { TerminalRenderer(P) }
    // Screens from the session pass through stateFrames and app.screenFrame, and duplicates are
    // dropped. conflate keeps only the newest while a render is still busy. flowOn runs rendering
    // and everything upstream on Dispatchers.Default.
    val blocks = remember(session) {
        term.screens()
            .stateFrames { screen -> app.screenFrame(session, instanceId, screen) }
            .distinctUntilChanged()
            .conflate()
            .map { screen -> renderer.render(screen) }
            .flowOn(Dispatchers.Default)
    }
    // Shows an empty list until the first render arrives; collection follows the lifecycle.
    val lines by blocks.collectAsStateWithLifecycle(emptyList())
    // The scrollback shows freeze.hold(lines), and every key or text send calls release() first.
    val freeze = remember(session) { SelectionFreeze() }
    // The scrollback's size in cells goes to the session whenever it changes or a socket opens.
    val sized = rememberTerminalSize(term)
    // On narrow screens the back-button header slides away with scrolling.
    val hideHeader = if (showBack && showHeader) {
        // Hiding applies only when both back button and header are shown and the screen is
        // narrower than WideMinWidth.
        LocalConfiguration.current.screenWidthDp.dp < WideMinWidth
    } else {
        false
    }
    // When this is null, no nestedScroll connection is attached, and SlidingHeader receives null.
    val headerHide = if (hideHeader) rememberHeaderHide(session) else null
    // imePadding lifts the whole body, key bar and composer included, above the soft keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(Seq1.TermBg)
            .imePadding()
            .then(if (headerHide != null) Modifier.nestedScroll(headerHide.connection) else Modifier)
    ) {
        if (showHeader) {
            if (showBack) {
                SlidingHeader(headerHide, Seq1.Stone900) {
                    TerminalHeader(title, modelName, showBack, onBack, onExpand, actions)
                }
            } else {
                TerminalHeader(title, modelName, showBack, onBack, onExpand, actions)
            }
        }
        val connected by term.connected.collectAsStateWithLifecycle()
        var connectionLost by remember(session) { mutableStateOf(false) }
        // connectionLost starts false for each session and is then set to the opposite of
        // connected whenever connected changes.
        LaunchedEffect(connected) {
            connectionLost = !connected
        }
        // A send error takes priority over the connection message; when neither is present,
        // nothing is drawn.
        val shown = error ?: if (connectionLost) "Connection error" else null
        if (shown != null) {
            Text(
                shown,
                Modifier
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp)
                    .fillMaxWidth()
                    .border(1.dp, Seq1.TermError.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Seq1.TermError,
                style = mono(11),
            )
        }
        // The question card's height in pixels, set by QuestionSplit's callback. It is converted
        // to dp and used as the scrollback's bottom content padding.
        var questionHeight by remember(session) { mutableStateOf(0) }
        QuestionSplit(
            Modifier.weight(1f).fillMaxWidth(),
            { QuestionCard(model, session) },
            true,
            { questionHeight = it },
        ) {
            // loadEarlier is the reach-top callback, so scrolling to the top asks the session for
            // earlier output.
            TerminalScrollback(
                freeze.hold(lines),
                sized,
                { term.loadEarlier() },
                with(LocalDensity.current) { questionHeight.toDp() },
            )
        }
        // Each key first releases the freeze, then sends asynchronously in the composable's scope.
        KeyBar { keyName ->
            freeze.release()
            scope.launch { term.sendKey(keyName) }
        }
        // The room is "term:" plus the session, so the composer's draft resets and reattaches when
        // the session changes.
        TermComposer(
            model::typing,
            { text ->
                freeze.release()
                // The error is cleared before each send and set to the exception's message if
                // sendText fails. runCatching keeps the failure from reaching the scope.
                scope.launch {
                    error = null
                    runCatching { term.sendText(text) }.onFailure { error = it.message }
                }
            },
            "term:$session",
            true,
            model.api,
        )
    }
}

/** The session header: back row or title, model badge, extra actions and the expand icon. */
@Composable
fun TerminalHeader(
    title: String,
    modelName: String?,
    showBack: Boolean,
    onBack: () -> Unit,
    onExpand: (() -> Unit)?,
    actions: (@Composable () -> Unit)?,
) {
    Column(Modifier.fillMaxWidth().background(Seq1.Stone900)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = if (showBack) 12.dp else 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a back button, the title is centred in the width between the back row and the
            // trailing items. Without one, the title is left-aligned and takes the weight.
            if (showBack) {
                Row(
                    Modifier.clickable(onClick = onBack).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Ic.Left, null, Modifier.size(16.dp), tint = Seq1.Display.copy(alpha = 0.7f))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "SESSIONS",
                        color = Seq1.Display.copy(alpha = 0.7f),
                        style = mono(12, letterSpacing = Track.widest),
                    )
                }
                Box(Modifier.weight(1f).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                    Text(
                        title.uppercase(),
                        color = Seq1.Display.copy(alpha = 0.7f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = mono(12, letterSpacing = Track.widest),
                    )
                }
            } else {
                Text(
                    title.uppercase(),
                    Modifier.weight(1f),
                    color = Seq1.Display.copy(alpha = 0.7f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = mono(12, letterSpacing = Track.widest),
                )
            }
            if (modelName != null) {
                ModelPill(modelName)
            }
            if (actions != null) {
                Spacer(Modifier.width(8.dp))
                actions()
            }
            // The expand icon shows only when there is no back button and an onExpand callback is
            // given.
            if (!showBack && onExpand != null) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    Ic.Expand,
                    "Expand to fullscreen",
                    Modifier.size(22.dp).clickable(onClick = onExpand).padding(4.dp),
                    tint = Seq1.Display.copy(alpha = 0.4f),
                )
            }
        }
        // A 1dp lilac hairline separates the header from the content below.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.Lilac.copy(alpha = 0.1f)))
    }
}

/** The scrollable terminal lines; [onReachTop] fires when the list is scrolled to its top. */
@Composable
fun TerminalScrollback(
    blocks: List<TermLine>,
    modifier: Modifier,
    onReachTop: () -> Unit = {},
    bottomPadding: Dp = 0.dp,
) {
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    LaunchedEffect(listState) {
        // "Near top" means the first item is showing and less than one grid line, 14.5sp in
        // pixels, has scrolled off.
        val nearTop = with(density) { TermGrid.lineHeight.toPx() }
        // snapshotFlow emits only when the value changes, so onReachTop fires each time the list
        // enters the top zone, not on every frame it stays there.
        snapshotFlow { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < nearTop }
            .collect { atTop -> if (atTop) onReachTop() }
    }
    BoxWithConstraints(modifier) {
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = bottomPadding),
        ) {
            // Items carry no key, so the list tracks them by position.
            items(blocks) { TermLineView(it) }
        }
    }
}

/**
 * The session route: [TerminalBody] is keyed on the session and its sticky instance id, so a new
 * instance of the same session gets a fresh body.
 */
@Composable
fun TerminalView(
    vm: SessionsViewModel,
    session: String,
    showBack: Boolean,
    onBack: () -> Unit,
    showHeader: Boolean = true,
    onExpand: (() -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
) {
    // Finds this session's sticky entry in the current state; instanceId is null when there is no
    // entry.
    val entry = stickyEntry(session, vm.state.collectAsStateWithLifecycle().value)
    val instanceId = entry?.instanceId
    // key() drops TerminalBody's remembered state, including the session, renderer and freeze,
    // whenever either session or instanceId changes.
    key(session, instanceId) {
        TerminalBody(vm, session, instanceId, showBack, onBack, showHeader, onExpand, actions)
    }
}
