/*
 * Renders one row of a lazy session list: it takes the entry at the given index and shows it as a
 * SessionCard inside an animated, width-capped box. The class holds the list snapshot and several
 * Compose State handles. Reading their values inside invoke makes the row recompose when
 * selection, panes, connection, heal, close, idle or dictation state changes. The entry's name is
 * the key for every map and set lookup.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.PaneSelection
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.StateFrame
import net.midevio.sessions.app.voice.DictatePhase

/** Item content of the session list: each entry is shown as a [SessionCard] inside an animated,
 *  width-capped box. */
class SessionListItemContent(
    private val items: List<SessionEntry>,
    private val wide: Boolean,
    private val frame: StateFrame,
    private val multi: Boolean,
    private val vm: SessionsViewModel,
    private val onDictate: (String) -> Unit,
    private val selectedDelegate: State<String?>,
    private val panesDelegate: State<PaneSelection>,
    private val newSessionDelegate: State<String?>,
    private val connectedDelegate: State<Boolean>,
    private val healDelegate: State<Map<String, HealTaskInfo>>,
    private val closeStageDelegate: State<Map<String, CloseStage>>,
    private val forcedIdleDelegate: State<Set<String>>,
    private val dictationDelegate: State<Pair<String, DictatePhase>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index must be within items, or this throws.
            val entry = items[index]
            // animateItem exists only on LazyItemScope, so the scope is entered here. Placement
            // settles once within one pixel on each axis.
            val modifier = with(scope) {
                Modifier.animateItem(
                    fadeInSpec = spring(stiffness = 400f),
                    placementSpec = spring(stiffness = 400f, visibilityThreshold = IntOffset(1, 1)),
                    fadeOutSpec = spring(stiffness = 400f)
                )
            }.widthIn(max = if (wide) 1000.dp else 576.dp)
            // Box around the card.
            Box(modifier, contentAlignment = Alignment.TopStart) {
            val name = entry.name
            val isSelected = name == selectedDelegate.value
            // True only in multi mode for a session that is open in a pane but is not the selected
            // one.
            val isConcurrent = multi && name != selectedDelegate.value && panesDelegate.value.has(name)
            // Slot numbers are one-based: a session in the first slot gets 1. The value is null
            // outside multi mode or when the session has no pane.
            val paneSlot = if (multi && panesDelegate.value.has(name)) panesDelegate.value.slots.indexOfFirst { it.session == name } + 1 else null
            val isJustOpened = name == newSessionDelegate.value
            val connected = connectedDelegate.value
            // A name missing from the heal or close-stage maps passes null.
            SessionCard(
                vm, entry, frame, isSelected, isJustOpened, connected, healDelegate.value[name],
                closeStageDelegate.value[name], name in forcedIdleDelegate.value, dictationDelegate.value,
                onDictate, isConcurrent, paneSlot
            )
            }
    }
}
