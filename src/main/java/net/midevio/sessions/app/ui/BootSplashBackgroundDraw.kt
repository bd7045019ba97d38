/*
 * Paints the progress bar under the wordmark from the shared elapsed time: for the first 1250 ms a
 * bar in color grows from the left edge, then the bar stays full while a Seq1.LockBg rect grows
 * over it across the next 1250 ms.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.FloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import net.midevio.kit.ui.Seq1

internal class BootSplashBackgroundDraw(
    private val color: Color, private val elapsedMs: FloatState
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val with = elapsedMs.floatValue >= 1250f
        // Fraction of the current phase: 1875 ms gives 625 / 1250 = 0.5, so the cover spans half
        // the width, and the clamped 2500 gives 1, a full cover.
        val localU = (
                    if (with) elapsedMs.floatValue - 1250f
                    else elapsedMs.floatValue
                ).let { it / 1250f }
        if (!with) {
            drawScope.drawRect(
                color,
                Offset.Zero,
                Size(drawScope.size.width * localU, drawScope.size.height),
            )
        } else {
            drawScope.drawRect(color, size = drawScope.size)
            drawScope.drawRect(
                Seq1.LockBg,
                size =
                    Size(
                        drawScope.size.width * localU,
                        drawScope.size.height,
                    ),
            )
        }
    }
}
