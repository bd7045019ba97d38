package net.midevio.kit.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** matches numeric-looking cell text, for right-aligning columns */
val NUMERIC = Regex("^[~≈<>±+\\-−]?\\s?[$£€]?\\s?[0-9][0-9.,:]*\\s?(%|[kKmMbB]|ms|s|h|x|×)?$")

/**
 * an exact-grid table: every column uniform width, every row uniform height,
 * cells separated by crisp 1dp rules, an under-header tint, and an accent
 * box around it all. rich inline content per cell,
 * auto-right-aligns numeric columns.
 *
 * one layout primitive — the grid is demanded from the layout system, not
 * emulated by hand:
 *  - rows/columns sized from shared, scope-wide maxima (a cell has no width
 *    of its own);
 *  - columns shrunk proportionally to fit the available width, each bounded
 *    below by its own longest word, so "Session length" can't stack;
 *  - rules + accent border + tint are one `drawBehind` over the grid's own
 *    bounds — strokes can never disagree with the geometry.
 */
@Composable
fun GridTable(
    headers: List<AnnotatedString>,
    rows: List<List<AnnotatedString>>,
    bodyStyle: TextStyle,
    headerStyle: TextStyle,
    lineColor: Color,
    fillColor: Color,
    modifier: Modifier = Modifier,
    hPad: Dp = 8.dp,
    vPad: Dp = 4.dp,
) {
    // Ragged rows are allowed: the widest of the header and every body row sets the column count,
    // and shorter rows are filled with empty cells below.
    val cols = maxOf(headers.size, rows.maxOfOrNull { it.size } ?: 0)
    // With no headers and no cells nothing is emitted, and the `i % cols` indexing below never
    // divides by zero.
    if (cols == 0) return
    // a column is numeric when every body cell is blank, a dash or a number,
    // and at least one body cell has content
    val numericCol = remember(rows, cols) {
        // Only body cells decide; header text never makes a column numeric.
        BooleanArray(cols) { c ->
            rows.isNotEmpty() &&
                rows.all {
                    val s = it.getOrNull(c)?.text?.trim()
                    // A null here means the row is shorter than this column, which counts like a
                    // blank cell.
                    s == null || s.isEmpty() || s == "-" || s == "—" || s == "–" || NUMERIC.matches(s)
                } &&
                rows.any { (it.getOrNull(c)?.text ?: "").isNotBlank() }
        }
    }
    // the grid's own measured bounds, for the drawBehind frame
    val geo = remember { Geometry() }
    BoxWithConstraints(modifier) {
        // Under a horizontally unbounded parent this is Constraints.Infinity, so every column
        // keeps its widest-cell width.
        val availW = constraints.maxWidth
        val scroll = rememberScrollState()
        // The vertical scroll leaves height unbounded, so each row takes its natural height.
        Box(Modifier.verticalScroll(scroll), contentAlignment = Alignment.TopStart) {
            val measurePolicy = remember(cols, availW, geo) {
                MeasurePolicy { measurables, _ ->
                    val maxW = IntArray(cols)
                    val minW = IntArray(cols)
                    measurables.forEachIndexed { i, m ->
                        val c = i % cols
                        // The intrinsics include the cell padding, because Cell applies it on the
                        // Text itself.
                        maxW[c] = maxOf(maxW[c], m.maxIntrinsicWidth(Int.MAX_VALUE))
                        minW[c] = maxOf(minW[c], m.minIntrinsicWidth(Int.MAX_VALUE))
                    }
                    // columns size to their shared widest cell (padding folded
                    // into the intrinsics) until the table outgrows its
                    // bounds, then shrink proportionally toward each column's
                    // word floor
                    val contentW =
                        (0 until cols).sumOf { maxW[it] }
                    val minTotal = (0 until cols).sumOf { minW[it] }
                    val colW = if (contentW <= availW) {
                        maxW
                    } else if (minTotal >= availW) {
                        // When even the word floors don't fit, the grid is wider than availW.
                        minW
                    } else {
                        // With maxW [100, 200], minW [40, 60] and availW 250, t = 150 / 200 =
                        // 0.75, so the widths are 85 and 165. Truncation can leave the total a few
                        // px under availW.
                        val t = (availW - minTotal).toFloat() / (contentW - minTotal)
                        IntArray(cols) { minW[it] + ((maxW[it] - minW[it]) * t).toInt() }
                    }
                    val placeables = measurables.mapIndexed { i, m ->
                        val w = colW[i % cols]
                        // Only the width is fixed, so text wraps within its column and each cell
                        // reports its own height.
                        m.measure(Constraints.fixedWidth(w))
                    }
                    // row heights and cumulative cell edges, published for
                    // the drawBehind frame
                    val rows = placeables.size / cols
                    val rowH = IntArray(rows) { r ->
                        (0 until cols).maxOf { placeables[r * cols + it].height }
                    }
                    // xs[0] and ys[0] stay 0, so each array holds `n + 1` cumulative edges.
                    val xs = FloatArray(cols + 1)
                    for (c in 0 until cols) xs[c + 1] = xs[c] + colW[c]
                    val ys = FloatArray(rows + 1)
                    for (r in 0 until rows) ys[r + 1] = ys[r] + rowH[r]
                    geo.colX = xs.toList()
                    geo.rowY = ys.toList()
                    val w = xs.last().toInt()
                    val h = ys.last().toInt()
                    layout(w, h) {
                        placeables.forEachIndexed { i, p ->
                            p.place(xs[i % cols].toInt(), ys[i / cols].toInt())
                        }
                    }
                }
            }
            Layout(
                content = {
                    for (c in 0 until cols) {
                        Cell(
                            headers.getOrNull(c) ?: AnnotatedString(""),
                            headerStyle,
                            numericCol[c],
                            hPad,
                            vPad,
                        )
                    }
                    for (r in rows) {
                        for (c in 0 until cols) {
                            Cell(
                                r.getOrNull(c) ?: AnnotatedString(""),
                                bodyStyle,
                                numericCol[c],
                                hPad,
                                vPad,
                            )
                        }
                    }
                },
                measurePolicy = measurePolicy,
                modifier = Modifier.drawBehind {
                    val xs = geo.colX
                    val ys = geo.rowY
                    // An empty edge list draws nothing.
                    val w = xs.lastOrNull() ?: return@drawBehind
                    val h = ys.lastOrNull() ?: return@drawBehind
                    val thin = 1.dp.toPx()
                    val thick = 4.dp.toPx()
                    val r = CornerRadius(thick, thick)

                    // under-header tint with rounded top corners
                    if (ys.size > 1) {
                        // ys[1] is the bottom of the header row.
                        val y = ys[1]
                        drawRoundRect(
                            fillColor,
                            topLeft = Offset.Zero,
                            size = Size(w, y),
                            cornerRadius = r,
                        )
                        // keep the tint's bottom edge square against the
                        // first rule
                        drawRect(
                            fillColor,
                            topLeft = Offset(0f, y - thick),
                            size = Size(w, thick),
                        )
                    }

                    // crisp interior rules — one row/column at a time
                    for (y in 1 until ys.size - 1) {
                        // The first and last edges are skipped because the rim covers them. Each
                        // rule starts at its edge and extends `thin` into the next cell.
                        drawRect(
                            lineColor.copy(alpha = lineColor.alpha * 0.6f),
                            topLeft = Offset(0f, ys[y]),
                            size = Size(w, thin),
                        )
                    }
                    for (x in 1 until xs.size - 1) {
                        drawRect(
                            lineColor.copy(alpha = lineColor.alpha * 0.6f),
                            topLeft = Offset(xs[x], 0f),
                            size = Size(thin, h),
                        )
                    }

                    // accent rim around the whole table
                    val half = thin / 2
                    // The rim is inset by half a stroke so the whole stroke lies inside the
                    // measured bounds.
                    drawRoundRect(
                        lineColor,
                        topLeft = Offset(half, half),
                        size = Size(w - thin, h - thin),
                        cornerRadius = r,
                        style = Stroke(width = thin),
                    )
                },
            )
        }
    }
}

@Composable
fun Cell(
    string: AnnotatedString,
    style: TextStyle,
    alignEnd: Boolean,
    hPad: Dp,
    vPad: Dp,
) {
    Text(
        text = string,
        modifier = Modifier.padding(horizontal = hPad, vertical = vPad),
        style = style.copy(
            textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
        ),
    )
}
