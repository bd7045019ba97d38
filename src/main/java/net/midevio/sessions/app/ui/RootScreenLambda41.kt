package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.RescueRelay

// AnimatedVisibility content showing the recover screen with a back handler.
internal class RootScreenLambda41(
  private val host: AppHost,
  private val enabled: Boolean,
  private val relay: RescueRelay,
  private val receiveSnapshot: MutableState<Any?>,
  private val pairing: MutableState<Any?>,
  private val codec: MutableState<Any?>
) {
  @Composable
  operator fun invoke(p1: AnimatedVisibilityScope) {
    var remembered: Function0<Unit>
    // Each handler is built on the first composition and reused afterwards.
    remembered = remember { ViewAsLambda9(11, receiveSnapshot) }
    PlatformBackHandler(onBack = remembered)
    // Each remember call reads the next slot, so these four reads must keep this order on
    // every composition.
    // This handler is a separate object from the back handler above, though both capture
    // receiveSnapshot.
    remembered = remember { ViewAsLambda9(12, receiveSnapshot) }
    val onBack: Function0<Unit> = remembered
    remembered = remember { ViewAsLambda9(13, pairing) }
    val onRestore: Function0<Unit> = remembered
    remembered = remember { ViewAsLambda9(14, codec) }
    RecoverScreen(
      host,
      enabled,
      onBack,
      onRestore = onRestore,
      onRescue = remembered,
      relay = relay,
    )
  }
}
