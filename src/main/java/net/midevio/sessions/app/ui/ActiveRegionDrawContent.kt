package net.midevio.sessions.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp

import net.midevio.kit.ui.Seq1

/**
 * A pane's chrome, drawn over its content: a 1.dp teal rule along the top and bottom edges,
 * plus side rules on the left and/or right edge when requested. The teal's alpha follows
 * [progress]; nothing is drawn while it is zero or below.
 */
internal class ActiveRegionDrawContent(
    private val progress: State<Float>,
    private val showLeftEdge: Boolean,
    private val showRightEdge: Boolean,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        with(scope) {
            // Content is drawn first so the rules sit on top of it, not underneath.
            drawContent()
            // Reading the state inside the draw pass means a progress change triggers only a
            // redraw.
            val p = progress.value
            if (p <= 0f) return@with
            val color = Seq1.Teal.copy(alpha = p)
            val stroke = 1.dp.toPx()
            // Each rule is inset by half the stroke so the whole 1.dp line stays within bounds. At
            // 2px per dp, the line centres sit at y = 1 and height − 1.
            drawLine(color, Offset(0f, stroke / 2), Offset(size.width, stroke / 2), strokeWidth = stroke)
            drawLine(color, Offset(0f, size.height - stroke / 2), Offset(size.width, size.height - stroke / 2), strokeWidth = stroke)
            if (showLeftEdge) drawLine(color, Offset(stroke / 2, 0f), Offset(stroke / 2, size.height), strokeWidth = stroke)
            if (showRightEdge) drawLine(color, Offset(size.width - stroke / 2, 0f), Offset(size.width - stroke / 2, size.height), strokeWidth = stroke)
        }
    }
}
