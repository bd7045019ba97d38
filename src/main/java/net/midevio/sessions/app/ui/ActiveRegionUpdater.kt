/*
 * Copies the current window width and the wide and multi-pane facts into the view model and shared
 * flags, then recomputes ActiveRegion.tri from them, overwriting all four values on every call.
 * The tri check stops at its first false term, so selected.value!! is reached only after the null
 * test passes, and any multi-pane window gets tri false whatever its width.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.State
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.core.SessionRules

internal class ActiveRegionUpdater(private val model: SessionsViewModel, private val windowDp: Float, private val wide: Boolean, private val multiPane: Boolean, private val selected: State<String?>) : Function0<Unit> {
    override fun invoke() {
        model.windowDp = windowDp
        ActiveRegion.wide = wide
        Shortcuts.multiPaneActive = multiPane
        // three panes only for a wide single-pane window whose selected session passes SessionRules.isClaudeN
        ActiveRegion.tri = !multiPane && wide && windowDp >= TriMinWidth.value && selected.value != null && SessionRules.isClaudeN(selected.value!!)
    }
}
