/*
 * Flips a boolean setting when invoked, either on the view model's pane slots for one session or
 * as an entry in a state map. The enabled value is captured at creation, so the written result is
 * its opposite, not a toggle of whatever is stored at invoke time.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.midevio.sessions.app.PaneSelection
import net.midevio.sessions.app.PaneSlot
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionRules

class PaneModeAction(
    private val classId: Int,
    private val target: Any?,
    private val key: Any?,
    private val enabled: Boolean
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                val model = target as SessionsViewModel
                val sessionName = (key as PaneSlot).session
                val newEnabled = !enabled
                val panesFlow = model.panes
                // Nothing changes while the pane selection is inactive.
                if (panesFlow.value.active) {
                    val panesLocal = panesFlow.value
                    val panesList = panesLocal.slots
                    // Every slot whose session matches and passes isClaudeN gets the new flag, and
                    // every other slot is kept as is. The list keeps its order and size, and
                    // duplicate slots of that session all change.
                    val newSlots = panesList.map(
                        fun(paneSlot: PaneSlot): PaneSlot {
                            val slotFixed = paneSlot
                            if (slotFixed.session == sessionName && SessionRules.isClaudeN(sessionName)) {
                                return PaneSlot(slotFixed.session, newEnabled)
                            }
                            return slotFixed
                        })
                    // The cursor is carried over unchanged into the new selection.
                    val panesNewLocal = PaneSelection(newSlots, panesLocal.cursor)
                    model.setPanes(panesNewLocal)
                }
            }
            else -> {
                // Stores the inverted flag under the given key
                (target as SnapshotStateMap<String, Boolean>).put(key as String, !enabled)
            }
        }
    }
}
