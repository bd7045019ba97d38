/*
 * Captures either a queue task or a net job with its callbacks and composes TaskRow or JobView for
 * it on invoke. The two secondary constructors fix classId at 0 or 1 and fill the slot the other
 * view does not use with null.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import java.time.Instant
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.QueueTask

// Recomposes a task row (classId 0) or a restore job view (classId 1).
internal class QueuesScreenLambda26(
  private val target: Any,
  private val instant: Instant?,
  private val flag: Boolean,
  private val onClick: () -> Unit,
  private val classId: Int,
  private val onRetry: (() -> Unit)?,
) {
  constructor(task: QueueTask, instant: Instant, flag: Boolean, onClick: () -> Unit) : this(
      task,
      instant,
      flag,
      onClick,
    0,
    null,
  )

  constructor(job: NetJob, flag: Boolean, onClick: () -> Unit, onRetry: () -> Unit) : this(
      job,
      null,
      flag,
      onClick,
    1,
      onRetry,
  )

  @Composable
  operator fun invoke() {
    when (classId) {
      // When built by the first constructor, instant is a non-null Instant, so the !! holds.
      0 -> TaskRow(target as QueueTask, instant!!, flag, onClick)
      else -> JobView(target as NetJob, flag, onClick, onRetry!!)
    }
  }
}
