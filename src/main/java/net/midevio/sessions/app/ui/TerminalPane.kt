package net.midevio.sessions.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.sessions.app.LocalCache
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.Span
import net.midevio.sessions.core.StateFrame
import net.midevio.sessions.core.TerminalSession

// The terminal pane as the root lays it out, and the pieces TerminalView draws with.

/** The session's terminal in a pane of the root; the expand icon takes it to fullscreen. */
@Composable
fun TerminalPane(model: SessionsViewModel, session: String) {
    TerminalView(model, session, false, {}, true, { model._fullscreen.value = true })
}

/** The selected session over the whole window, with a back row that leaves fullscreen. */
@Composable
fun FullscreenSession(model: SessionsViewModel, session: String) {
    TerminalView(model, session, true, { model.closeOverlay() })
}

/**
 * The session's entry in the newest frame, or, while a frame leaves it out, the last one seen, so
 * a session that blinks out of a frame keeps its instance (and its terminal) until it returns.
 */
@Composable
fun stickyEntry(session: String, frame: StateFrame?): SessionEntry? {
    val last = remember(session) { mutableStateOf<SessionEntry?>(null) }
    val now = frame?.sessions?.firstOrNull { it.name == session }
    SideEffect { if (now != null) last.value = now }
    return now ?: last.value
}

/** A [HeaderHide] for the session's header, in pixels of this density. */
@Composable
fun rememberHeaderHide(session: String): HeaderHide {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    return remember(session, density) {
        with(density) { HeaderHide(scope, HeaderHide.HideAfter.toPx(), HeaderHide.RevealAfter.toPx()) }
    }
}

/** A header bar that slides up out of the way as [hide] tucks it; without one it stays put. */
@Composable
fun SlidingHeader(hide: HeaderHide?, color: Color, bar: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().clipToBounds().background(color).hideOnScroll(hide)) {
        bar()
    }
}

/** The Unicode block elements (U+2580..U+259F), which tile a terminal cell edge to edge. */
fun isBlockGlyph(c: Char): Boolean = c in '\u2580'..'\u259f'

/** A line segment: text with its spans, or a run of block-glyph cells. */
sealed interface LineSeg {
    class Text(val spans: List<Span>) : LineSeg
    class Grid(val cells: List<BlockCell>) : LineSeg
}

/** One cell of a block-glyph run: the glyph, its colour and its background, if any. */
data class BlockCell(val ch: Char, val fg: Color, val bg: Color?)

/**
 * A line holding block glyphs: grid runs are painted cell by cell as filled rectangles, so a
 * diagram stays seamless whatever the font; text runs stay text in the line's colour.
 */
@Composable
fun BlockGlyphLine(segments: List<LineSeg>, color: Color, modifier: Modifier) {
    val density = LocalDensity.current
    val cellW = with(density) { (TermGrid.fontSize.value * 0.6f).sp.toDp() }
    val cellH = with(density) { TermGrid.lineHeight.toDp() }
    Row(modifier) {
        for (seg in segments) when (seg) {
            is LineSeg.Text -> Text(spans(seg.spans), style = TermGrid.copy(color = color), softWrap = false)
            is LineSeg.Grid -> Canvas(Modifier.size(cellW * seg.cells.size, cellH)) {
                val w = size.width / seg.cells.size
                val h = size.height
                seg.cells.forEachIndexed { i, cell ->
                    val x = i * w
                    cell.bg?.let { drawRect(it, Offset(x, 0f), Size(w, h)) }
                    for (r in blockRects(cell.ch)) {
                        drawRect(
                            cell.fg.copy(alpha = cell.fg.alpha * r.alpha),
                            Offset(x + r.x0 * w, r.y0 * h),
                            Size((r.x1 - r.x0) * w, (r.y1 - r.y0) * h),
                        )
                    }
                }
            }
        }
    }
}

/** The parts of a cell a block glyph fills, as fractions of the cell; shades are translucent. */
fun blockRects(c: Char): List<CellRect> = when (c) {
    '\u2580' -> listOf(CellRect(0f, 0f, 1f, 0.5f))
    in '\u2581'..'\u2588' -> listOf(CellRect(0f, 1f - (c - '\u2580') / 8f, 1f, 1f))
    in '\u2589'..'\u258f' -> listOf(CellRect(0f, 0f, ('\u2590' - c) / 8f, 1f))
    '\u2590' -> listOf(CellRect(0.5f, 0f, 1f, 1f))
    '\u2591' -> listOf(CellRect(0f, 0f, 1f, 1f, 0.25f))
    '\u2592' -> listOf(CellRect(0f, 0f, 1f, 1f, 0.5f))
    '\u2593' -> listOf(CellRect(0f, 0f, 1f, 1f, 0.75f))
    '\u2594' -> listOf(CellRect(0f, 0f, 1f, 0.125f))
    '\u2595' -> listOf(CellRect(0.875f, 0f, 1f, 1f))
    else -> {
        // Quadrants U+2596..U+259F: upper-left, upper-right, lower-left, lower-right.
        val q = when (c) {
            '\u2596' -> "0010"; '\u2597' -> "0001"; '\u2598' -> "1000"; '\u2599' -> "1011"
            '\u259a' -> "1001"; '\u259b' -> "1110"; '\u259c' -> "1101"; '\u259d' -> "0100"
            '\u259e' -> "0110"; '\u259f' -> "0111"; else -> "0000"
        }
        q.indices.filter { q[it] == '1' }.map { i ->
            val x = (i % 2) * 0.5f
            val y = (i / 2) * 0.5f
            CellRect(x, y, x + 0.5f, y + 0.5f)
        }
    }
}

/** The key bar's send: a failed key is dropped. */
internal suspend fun TerminalSession.sendKey(key: String) = sendKey(this, key)

/** The composer's send: the text and Enter; a failure reaches the caller. */
internal suspend fun TerminalSession.sendText(text: String) = submit(text)

private val lastScreenSave = HashMap<String, Long>()

/**
 * Keeps the newest screen of a session instance in the local cache, at most once every 5 s, so
 * the next start can paint it before the socket is up. Without an instance nothing is kept.
 */
fun SessionsApp.screenFrame(session: String, instance: String?, screen: String) {
    if (instance == null) return
    val key = "$session~$instance"
    val now = System.currentTimeMillis()
    synchronized(lastScreenSave) {
        if (now - (lastScreenSave[key] ?: 0L) < 5_000) return
        lastScreenSave[key] = now
    }
    runCatching { LocalCache.write(cache.termFile(session, instance), screen) }
}

/**
 * A full-size modifier that reports the area it is given to [term] in cells of the screen font
 * (mono 11sp: a cell 0.6 of the font size wide, one grid line high), once the session is
 * connected and again whenever the area or the connection changes.
 */
@Composable
fun rememberTerminalSize(term: TerminalSession): Modifier {
    val size = remember(term) { mutableStateOf(IntSize.Zero) }
    val connected by term.connected.collectAsStateWithLifecycle()
    val density = LocalDensity.current
    LaunchedEffect(size.value, connected) {
        val s = size.value
        if (!connected || s == IntSize.Zero) return@LaunchedEffect
        with(density) {
            val cols = (s.width / (TermGrid.fontSize.value * 0.6f).sp.toPx()).toInt()
            val rows = (s.height / TermGrid.lineHeight.toPx()).toInt()
            if (cols > 0 && rows > 0) resizeTerm(term, cols, rows)
        }
    }
    return Modifier.fillMaxSize().onSizeChanged { size.value = it }
}
