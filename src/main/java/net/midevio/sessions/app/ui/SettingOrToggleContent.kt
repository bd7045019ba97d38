package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class SettingOrToggleContent(
    val on: Boolean,
    val explain: () -> Unit,
    changed: Int,
    val classId: Int,
) : (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any {
        // classId 0 draws SettingRow. Every other value, negatives included, draws PaneModeToggle
        // with the same on and explain.
        when (classId) {
            0 -> SettingRow(on, explain, p1 as Composer, updateChangedFlags(1))
            else -> PaneModeToggle(on, explain, p1 as Composer, updateChangedFlags(1))
        }
        return Unit
    }
}
