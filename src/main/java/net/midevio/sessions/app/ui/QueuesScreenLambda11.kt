/*
 * Holds one set of queues-board arguments and passes them, in constructor order, to QueuesBoard
 * each time invoke runs, so the board can be handed around as a no-argument composable.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import java.time.Instant
import androidx.compose.ui.Modifier
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueTask

// Recomposes the queues board with the captured arguments.
internal class QueuesScreenLambda11(
  private val tasks: List<QueuePool>,
  private val jobs: List<QueueTask>,
  private val now: Instant,
  private val maxRows: Int,
  private val topReserve: Dp,
  private val expanded: SnapshotStateMap<String, Boolean>,
  private val backControl: @Composable (QueuePool, Modifier) -> Unit,
) {
  @Composable
  operator fun invoke() {
    // expanded is a snapshot map, so edits made to it elsewhere are read on the board's next
    // recomposition.
    QueuesBoard(tasks, jobs, now, maxRows, topReserve, expanded, backControl)
  }
}
