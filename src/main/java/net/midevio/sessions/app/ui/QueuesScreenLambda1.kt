package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.SessionsViewModel

// Recomposes the queues screen (classId 0) or the notifications screen (any other classId).
internal class QueuesScreenLambda1(
  private val model: SessionsViewModel,
  private val flag: Boolean,
  private val onClick: () -> Unit,
  private val classId: Int,
) {
  @Composable
  operator fun invoke() {
    // Any classId other than 0 falls through to the notifications screen, so an unknown id never
    // fails.
    when (classId) {
      0 -> QueuesScreen(model, flag, onClick)
      else -> NotificationsScreen(model, flag, onClick)
    }
  }
}
