/*
 * Draws one frame of the wordmark from the shared elapsed time. In the first 1250 ms the seq1
 * number turns from an outline into a solid shape, because the stroke thins while the fill fades
 * in. In the next 1250 ms the number stays filled and a glow around it widens. The sessions text
 * is drawn below the number the same way on each frame.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.FloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density

import net.midevio.kit.ui.WordmarkLayout

internal class BootSplashWordmarkDraw(
    private val shadowRadius: Float,
    private val density: Density,
    private val layout: WordmarkLayout,
    private val textColor: Color,
    private val elapsedMs: FloatState,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val seq1 = layout.seq1
        val phase2 = elapsedMs.floatValue >= 1250f
        val phase2LocalElapsed = if (phase2) elapsedMs.floatValue - 1250f else elapsedMs.floatValue
        val u = phase2LocalElapsed / 1250f
        val numberThickness = if (phase2) 1f else u
        val spreadRadiusPx =
            if (phase2) shadowRadius * u * density.density else 0f
        // At 625 ms u is 0.5, so at density 2 the outline is 1 px and the fill has alpha 0.5; from
        // 1250 ms the width is 0 and the outline is skipped.
        val strokeWidthPx = (1f - numberThickness) * density.density
        val logoColor = textColor
        val seq1Pos = Offset(layout.seq1X, 0f)
        if (strokeWidthPx > 0.01f) {
            drawScope.drawText(
                textLayoutResult = seq1,
                color = logoColor,
                topLeft = seq1Pos,
                shadow = Shadow.None,
                drawStyle = Stroke(strokeWidthPx),
            )
        }
        if (numberThickness > 0f) {
            val shadow =
                if (spreadRadiusPx > 0f)
                    Shadow(
                        color = Color(0x99F0E6C8),
                        offset = Offset.Zero,
                        blurRadius = spreadRadiusPx,
                    )
                else Shadow.None
            drawScope.drawText(
                textLayoutResult = seq1,
                color = logoColor,
                topLeft = seq1Pos,
                alpha = numberThickness,
                shadow = shadow,
                drawStyle = Fill,
            )
        }
        // No color is passed, so this text keeps the color from its layout's style.
        drawScope.drawText(
            textLayoutResult = layout.sessions,
            topLeft = Offset(layout.sessionsX, seq1.size.height.toFloat()),
        )
    }
}
