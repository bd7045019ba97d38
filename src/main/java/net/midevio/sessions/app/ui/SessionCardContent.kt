/*
 * Stores every argument a session card needs and forwards them, in the same order, to SessionCard
 * each time Content is composed.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.StateFrame

/**
 * flag, flag2, the optional pair and the nullable number pass through without checks; the class
 * keeps no state beyond these constructor values.
 */
class SessionCardContent(
    private val model: SessionsViewModel,
    private val entry: SessionEntry,
    private val frame: StateFrame,
    private val active: Boolean,
    private val pinned: Boolean,
    private val expanded: Boolean,
    private val info: HealTaskInfo,
    private val stage: CloseStage,
    private val flag: Boolean,
    private val pair: Pair<String, DictatePhase>?,
    private val onAction: (Any) -> Unit,
    private val flag2: Boolean,
    private val number: Int?,
) {
    @Composable
    public fun Content() {
SessionCard(model, entry, frame, active, pinned, expanded, info, stage, flag, pair, onAction, flag2, number)
    }
}
