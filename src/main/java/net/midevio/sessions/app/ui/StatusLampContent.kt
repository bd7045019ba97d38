/*
 * Captures the view model, entry, state frame, two flags and optional pair, and renders StatusLamp
 * with them unchanged each time Content is composed.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import kotlin.Pair
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.StateFrame

class StatusLampContent(
    private val model: SessionsViewModel,
    private val entry: SessionEntry,
    private val frame: StateFrame,
    private val flag: Boolean,
    private val flag2: Boolean,
    private val pair: Pair<String, DictatePhase>?,
) {
    @Composable
    public fun Content() {
StatusLamp(model, entry, frame, flag, flag2, pair)
    }
}
