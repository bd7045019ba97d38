/*
 * Renders SettingRow when classId is 0 and PaneModeToggle for any other id, passing both the same
 * flag and callback.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

class SettingOrToggleContent(
    val on: Boolean,
    val explain: () -> Unit,
    changed: Int,
    val classId: Int,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> SettingRow(on, explain)
            else -> PaneModeToggle(on, explain)
        }
    }
}
