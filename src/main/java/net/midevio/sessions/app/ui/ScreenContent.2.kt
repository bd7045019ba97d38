package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp

// Composes `RootScreen(host)`, `SignedOutScreen(host)`, `OwnerRootScreen(host)`,
//       `ViewAsHost(host)`, or `ViewAsHost(host)` respectively.
internal class HostScreenContent(
    private val host: AppHost,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    private val id: Int,
) : @Composable () -> Unit {
  @Composable
  public override fun invoke() {
    // `id` picks the screen. Any value other than 0 to 2, including negatives, composes the same
    // screen as 3.
    when (id) {
      0 -> {
        RootScreen(host)
      }
      1 -> {
        SignedOutScreen(host as SessionsApp)
      }
      2 -> {
        OwnerRootScreen(host)
      }
      3 -> {
        ViewAsHost(host)
      }
      else -> {
        ViewAsHost(host)
      }
    }
  }
}
