/*
 * Lays out the queue pools either as a multi-column board or as one scrolling list, depending on
 * the width BoxWithConstraints reports. Both layouts render each pool with QueuesContentCard and
 * are given the same expanded map, selection state and open callback. Because of that, the state
 * carries over when a width change switches from one layout to the other.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueTask
import net.midevio.sessions.core.QueuesOverview

@Composable
internal fun QueuesBoxContent(
    enabled: Boolean,
    overview: QueuesOverview?,
    pools: List<QueuePool>,
    tasks: List<QueueTask>,
    now: Instant?,
    expanded: SnapshotStateMap<String, Boolean>,
    poolName: String?,
    content: (String, Int) -> Unit,
    state: MutableState<String?>,
) {
    // Adding one BoardGap to the width fits n columns against their n−1 gaps. A width too narrow
    // for even one column gives 0, and coerceAtLeast stops the truncated result from going
    // negative.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Number of board columns that fit the width left after the board padding.
        val gridCols = (
            (maxWidth - BoardPad * 2 + BoardGap) /
                (BoardColumnMin + BoardGap)
            ).toInt().coerceAtLeast(0)
        // The board needs the flag, an overview and at least two columns;
        // otherwise the single list is shown.
        if (enabled && overview != null && gridCols >= 2) {
            // This throws a NullPointerException if now is null here. QueuesContent only leaves
            // now null when overview is null, and this branch excludes that case.
            val instant = now!!
            QueuesBoard(pools, tasks, instant, gridCols, maxWidth, expanded) { pool, modifier ->
                QueuesContentCard(
                    pool = pool, modifier = modifier, now = instant,
                    poolName = poolName, content = content, state = state,
                )
            }
        } else {
            LazyColumn(
                // With the flag set the list is capped at a readable width.
                modifier = (if (enabled) Modifier.widthIn(max = 760.dp) else Modifier)
                    .fillMaxSize(),
                contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 120.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Here now may be null, since the list is also shown when there is no overview.
                QueuesLazyColumnContent(
                    pools = pools, overview = overview, allTasks = tasks, now = now,
                    expanded = expanded, poolName = poolName, content = content, state = state,
                )
            }
        }
    }
}
