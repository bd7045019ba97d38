/*
 * Stores the arguments for one RestoreStickPanel call so the call can be passed around as a value
 * and later run as a composable with those exact arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import net.midevio.sessions.app.AppHost

internal class RestoreStickPanelContent(
    private val host: AppHost,
    private val modifier: Modifier,
    private val label: String,
    private val detail: String,
    private val enabled: Boolean,
    private val action: () -> Unit,
    private val tag: String,
    private val hint: String,
    private val changed: Int,
) {
    /**
     * Passes host through hint to RestoreStickPanel in their declared order.
     */
    @Composable
    operator fun invoke() =
        RestoreStickPanel(host, modifier, label, detail, enabled, action, tag, hint)
}
