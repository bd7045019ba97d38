/*
 * Holds composable function objects that choose a screen from an integer fixed at construction, so
 * a chosen screen can be passed as a @Composable () -> Unit. ScreenContent picks between two
 * screens sharing model and onBack. HostScreenContent picks among screens built from one AppHost.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp

/**
 * Shows [RecordingsScreen] for kind 0 and [AccountManagerScreen] for any
 * other kind.
 */
class ScreenContent(
    private val model: SessionsViewModel,
    private val onBack: () -> Unit,
    private val kind: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        when (kind) {
            0 -> RecordingsScreen(model, onBack)
            else -> AccountManagerScreen(model, onBack)
        }
    }
}

// Composes `RootScreen(host)`, `SignedOutScreen(host)`, `OwnerRootScreen(host)`,
//       `ViewAsHost(host)`, or `ViewAsHost(host)` respectively.
internal class HostScreenContent(
    private val host: AppHost,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    private val id: Int,
) : @Composable () -> Unit {
  @Composable
  public override fun invoke() {
    // Negative ids also fall to the else branch.
    when (id) {
      0 -> {
        RootScreen(host)
      }
      1 -> {
        // Only this id casts host to SessionsApp, so any other AppHost here throws
        // ClassCastException.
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
