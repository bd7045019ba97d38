/*
 * Lays out the boot splash logo in a constrained box. It sizes the text from the smaller box side,
 * builds the wordmark layout once per size, and stacks the animated wordmark, a gap and a thin
 * progress bar in a column. The column is shifted up by half the blank space above the first inked
 * row of layout.seq1, so the ink looks centred rather than the line box. Both spacers get draw
 * objects that read elapsedMs at draw time, so each frame redraws them without rebuilding them or
 * recomposing.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp

import net.midevio.kit.ui.wordmarkLayout

internal class BootSplashWordmark(
    private val density: Density,
    private val measurer: TextMeasurer,
    private val style: TextStyle,
    private val textColor: Color,
    private val elapsedMs: FloatState,
) {

    // ── Composable (layout and positioning) ──

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val boxSize = min(scope.maxWidth, scope.maxHeight)
        // Twelve percent of the smaller side, held to 48..104: a 600 dp side gives 72, and a 300
        // dp side gives 36, which is raised to 48.
        val logoSp = (boxSize.value * 0.12f).toInt().coerceIn(48, 104)

        // Rebuilt only when size, density, measurer or style change, not on each animation frame.
        val layout = remember(logoSp, density, measurer, style) {
            wordmarkLayout(measurer, style, logoSp.sp, density, "SESSIONS")
        }

        // Half the height of the blank rows above the first inked row of the number,
        // used to lift the wordmark so it looks centred.
        val seq1OpticalLift = remember(layout) {
            val textWidth = layout.seq1.size.width
            val textHeight = layout.seq1.size.height
            // Empty text has no pixels to scan, so it gets no lift.
            val pixelHeight = if (textWidth <= 0 || textHeight <= 0) {
                0f
            } else {
                // The glyphs are drawn into an offscreen bitmap at density 1, so the row count
                // found below is in the layout's own pixels.
                val bitmap = ImageBitmap(textWidth, textHeight)
                val canvasDrawScope = CanvasDrawScope()
                val layoutDirection = LayoutDirection.Ltr
                canvasDrawScope.draw(
                    density = Density(1f),
                    layoutDirection = layoutDirection,
                    canvas = Canvas(bitmap),
                    size = Size(textWidth.toFloat(), textHeight.toFloat()),
                ) {
                    drawText(layout.seq1, color = Color.Black, shadow = Shadow.None)
                }
                val pixels = IntArray(textWidth * textHeight)
                bitmap.readPixels(pixels)
                // If no row holds ink, this stays 0 and the column is not lifted.
                var topVisibleRow = 0
                for (y in 0 until textHeight) {
                    var found = false
                    for (x in 0 until textWidth) {
                        // readPixels gives ARGB ints, so the top byte is alpha; values of 8 or
                        // less count as blank, which ignores near-transparent edge pixels.
                        val alpha = (pixels[y * textWidth + x] ushr 24)
                        if (alpha > 8) {
                            found = true
                            break
                        }
                    }
                    if (found) {
                        topVisibleRow = y
                        break
                    }
                }
                topVisibleRow.toFloat()
            }
            // Pixels to dp: a first inked row at 20 px with density 2 gives a 10 px lift, which is
            // 5 dp.
            density.run { (pixelHeight / 2f).toDp() }
        }

        Column(
            modifier = Modifier.offset(y = -seq1OpticalLift),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Glow radius for the number, later scaled by density in BootSplashWordmarkDraw:
            // logoSp 72 gives 20.
            val swoosh = logoSp.toFloat() * 10f / 36f
            Spacer(
                Modifier
                    .requiredSize(
                        width = density.run { layout.width.toDp() },
                        height = density.run { layout.height.toDp() },
                    )
                    .drawBehind(
                        remember(swoosh, density, layout, textColor) {
                            BootSplashWordmarkDraw(
                                swoosh, density, layout, textColor, elapsedMs,
                            )
                        }
                    )
            )
            // Gap is half the text size in dp, for example 36 dp for logoSp 72.
            Spacer(Modifier.height((logoSp * 0.5f).dp))
            // The bar is 2.3 times the text size in dp and 4 dp tall, so logoSp 72 gives 165.6 dp.
            val barW = logoSp * 2.3f
            Spacer(
                Modifier
                    .requiredSize(barW.dp, 4.dp)
                    .drawBehind(
                        remember(textColor) { BootSplashBackgroundDraw(textColor, elapsedMs) }
                    )
            )
        }
    }
}
