/*
 * Wraps the action bar's arguments in an object so a later composition can call Content, which
 * hands them unchanged to ActionBar.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import kotlin.Pair
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.SessionEntry

class ActionBarContent(
    private val model: SessionsViewModel,
    private val entry: SessionEntry,
    private val stage: CloseStage,
    private val pair: Pair<String, DictatePhase>?,
    private val onAction: (Any) -> Unit,
) {
    @Composable
    public fun Content() {
ActionBar(model, entry, stage, pair, onAction)
    }
}
