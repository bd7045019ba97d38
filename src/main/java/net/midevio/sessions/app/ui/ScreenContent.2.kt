package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import net.midevio.sessions.app.AppHost

// Composes `RootScreen(host)`, `SignedOutScreen(host)`, `OwnerRootScreen(host)`,
//       `ViewAsHost(host)`, or `ViewAsHost(host)` respectively.
internal class ScreenContent(
    private val host: AppHost,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    private val id: Int,
) : (Composer, Int) -> Unit {
  /**
   * Ignores `parentChanged`; every branch passes a fixed value of 1 through `updateChangedFlags`
   * to the child screen.
   */
  public override fun invoke(composer: Composer, parentChanged: Int) {
    // `id` picks the screen. Any value other than 0 to 2, including negatives, composes the same
    // screen as 3.
    when (id) {
      0 -> {
        val flags = updateChangedFlags(1)
        RootScreen(host, composer, flags)
      }
      1 -> {
        val flags = updateChangedFlags(1)
        SignedOutScreen(host, composer, flags)
      }
      2 -> {
        val flags = updateChangedFlags(1)
        OwnerRootScreen(host, composer, flags)
      }
      3 -> {
        val flags = updateChangedFlags(1)
        ViewAsHost(host, composer, flags)
      }
      else -> {
        val flags = updateChangedFlags(1)
        ViewAsHost(host, composer, flags)
      }
    }
  }
}
