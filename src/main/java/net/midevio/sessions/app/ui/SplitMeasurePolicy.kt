/*
 * Lays out two children: child 1 as a full-width bottom panel, and child 0 as a card filling the
 * height the panel leaves, or all of it when overlay is set.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

class SplitMeasurePolicy(private val overlay: Boolean) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val maxH = constraints.maxHeight
        // The panel is measured first because the card's height depends on it; a maxHeight of 1000
        // caps it at 850.
        val panel = measurables[1].measure(
            constraints.copy(
                minWidth = constraints.maxWidth,
                maxWidth = constraints.maxWidth,
                minHeight = 0,
                maxHeight = (maxH * 0.85f).toInt(),
            )
        )
        // For example, with maxH 1000 and a 300-high panel the card gets 700, or 1000 when
        // overlaying.
        val cardH = if (overlay) maxH else (maxH - panel.height)
        val card = measurables[0].measure(
            constraints.copy(minHeight = cardH, maxHeight = cardH)
        )
        // The card fills the top; the panel sits at the bottom edge, over the card when overlaying.
        return layout(constraints.maxWidth, maxH) {
            card.place(0, 0)
            panel.place(0, maxH - panel.height)
        }
    }
}
