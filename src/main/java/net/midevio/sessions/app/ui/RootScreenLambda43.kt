/*
 * Supplies AnimatedVisibility content that installs a platform back handler and then shows one of
 * two screens, with both handlers built from nav by ViewAsLambda9. classId picks the screen and is
 * fixed when the object is built.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.midevio.sessions.app.AppHost

// AnimatedVisibility content for the restore-cosign screen (classId 0) or the principals screen.
internal class RootScreenLambda43(
  private val host: AppHost,
  private val enabled: Boolean,
  private val nav: MutableState<Any?>,
  private val classId: Int
) {
  @Composable
  operator fun invoke(p1: AnimatedVisibilityScope) {
    var remembered: Function0<Unit>
    // Because classId never changes for an instance, the same branch reads the same two remember
    // slots on every composition.
    when {
      classId == 0 -> {
        remembered = remember { ViewAsLambda9(21, nav) }
        PlatformBackHandler(onBack = remembered)
        remembered = remember { ViewAsLambda9(22, nav) }
        RestoreCosignScreen(host, enabled, remembered)
      }
      else -> {
        remembered = remember { ViewAsLambda9(2, nav) }
        PlatformBackHandler(onBack = remembered)
        remembered = remember { ViewAsLambda9(3, nav) }
        PrincipalsScreen(host, enabled, remembered)
      }
    }
  }
}
