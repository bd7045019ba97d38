/*
 * A no-argument click handler that picks one of two recovery paths by its fixed `id`. The
 * suspending work runs in a coroutine on `scope`, so `invoke` returns at once.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost

// Case 0 clears `recovering` and leaves view-as; otherwise recovers via `recoverScreenAction`
//       then clears `recovering`.
internal class LaunchAction(
  private val scope: CoroutineScope,
  private val recovering: MutableState<Boolean>,
  private val host: AppHost,
  private val id: Int,
) : () -> Unit {
  public override fun invoke() {
    when (id) {
      0 -> {
        // Case 0 clears the flag synchronously, before the coroutine starts, so the change shows
        // right away.
        recovering.value = false
        scope.launch {
          ViewAs.back(host)
        }
      }
      else -> {
        scope.launch {
          recoverScreenAction(host)
          // This runs only after `recoverScreenAction` returns, because it suspends in the same
          // coroutine. If that call throws, this line is skipped.
          recovering.value = false
        }
      }
    }
  }
}
