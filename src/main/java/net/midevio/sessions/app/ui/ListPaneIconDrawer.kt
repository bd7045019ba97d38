/*
 * Draws an outlined ring around a solid dot, both centered on the canvas and scaled from its
 * shorter side.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class ListPaneIconDrawer(
    private val color: Color,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // Unit size of a 24x24 icon grid scaled to the canvas
        val s = drawScope.size.minDimension / 24f
        val center = drawScope.center
        // The ring's radius of 10 units plus half of its 2-unit stroke reaches 11 units, inside
        // the 12-unit half side. For example, a 48x32 canvas gives s = 32/24 ≈ 1.33.
        val stroke = Stroke(width = 2 * s)
        drawScope.drawCircle(
            color,
            radius = 10f * s,
            center = center,
            style = stroke,
        )
        drawScope.drawCircle(
            color,
            radius = 3f * s,
            center = drawScope.center,
        )
    }
}
