/*
 * Adds three groups of list rows to a lazy list: task rows that flip a per-id flag in a shared
 * state map when clicked, and gate rows that may write the current time into a caller-owned state.
 * The map and the time state are owned by the caller; these functions only read and write them.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.QueueTask

// One expandable row per task; clicking a row flips its id in [expanded].
internal fun LazyListScope.poolTaskItems(
    tasks: List<QueueTask>,
    now: Instant,
    expanded: SnapshotStateMap<String, Boolean>,
) {
    // A task id missing from the map counts as false, so the first click stores true and a second
    // stores false.
    items(tasks) { task ->
        TaskRow(
            task = task,
            instant = now,
            compact = expanded[task.id] == true,
            onClick = remember(expanded, task) {
                { expanded[task.id] = !(expanded[task.id] == true) }
            },
        )
    }
}

// Same rows, for a timestamp that is nullable at the call site; the toggle is keyed on the task only.
internal fun LazyListScope.pendingTaskItems(
    tasks: List<QueueTask>,
    now: Instant?,
    expanded: SnapshotStateMap<String, Boolean>,
) {
    items(tasks) { task ->
        TaskRow(
            task = task,
            instant = now!!,
            compact = expanded[task.id] == true,
            onClick = remember(task) {
                { expanded[task.id] = !(expanded[task.id] == true) }
            },
        )
    }
}

internal fun LazyListScope.gateItems(
    gates: List<Gate>,
    activeNow: MutableState<Instant>,
    remainingStable: State<Long>,
) {
    // Reading remainingStable.value here ties each gate row to that state, so the row recomposes
    // when it changes.
    items(gates) { gate ->
        GateRow(
            gate = gate,
            nowMs = remainingStable.value,
            onClick = remember(activeNow, gate) {
                {
                    // The click does nothing unless both conditions hold; for example, a gate with
                    // openUntil set leaves activeNow unchanged.
                    if (gate.openUntil == null && !gate.manualOverride) {
                        activeNow.value = Instant.now()
                    }
                }
            },
        )
    }
}
