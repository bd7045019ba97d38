package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class FilterRowRestart(
    private val icon: ImageVector,
    private val label: String,
    private val color: Color,
    private val selected: Boolean,
    private val onSelect: ((Boolean) -> Unit),
    changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Always passes a fixed 55 through updateChangedFlags, whatever changed or the constructor
        // value hold. Arguments follow FilterRow's order.
        FilterRow(icon, label, color, selected, onSelect, composer, updateChangedFlags(55))
    }
}
