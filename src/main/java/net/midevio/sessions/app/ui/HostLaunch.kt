package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost

// By `id`: refreshes the view-as state then opens Home, leaves view-as, or only refreshes the
//       view-as state.
internal class HostLaunch(
  private val scope: CoroutineScope,
  private val host: AppHost,
  private val id: Int,
) : () -> Unit {
  public override fun invoke() {
    when (id) {
      0 -> {
        // The refresh and the open run in one coroutine, so Home opens only after the view-as
        // state has been refreshed.
        scope.launch {
          refreshViewAs(host)
          open(host, Screen.Home)
        }
      }
      1 -> {
        scope.launch {
          ViewAs.back(host)
        }
      }
      else -> {
        // Any `id` other than 0 or 1 only refreshes.
        scope.launch {
          refreshViewAs(host)
        }
      }
    }
  }
}
