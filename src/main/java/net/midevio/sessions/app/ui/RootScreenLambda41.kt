package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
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
) : Function3<Any?, Any?, Any?, Any?> {
  override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
    (p1 as AnimatedVisibilityScope)
    val composer: Composer = p2 as Composer
    (p3 as Int)
    var remembered: Any?
    remembered = composer.rememberedValue()
    val empty: Any = Composer.Empty
    // Composer.Empty marks a slot never written, so each handler is built on the first composition
    // and reused afterwards.
    if (remembered === empty) {
      remembered = ViewAsLambda9(11, receiveSnapshot)
      composer.updateRememberedValue(value = remembered)
    }
    PlatformBackHandler(false, remembered as Function0<Unit>, composer, 0b00110000)
    // Each rememberedValue call reads the next slot, so these four reads must keep this order on
    // every composition.
    remembered = composer.rememberedValue()
    if (remembered === empty) {
      // This handler is a separate object from the back handler above, though both capture
      // receiveSnapshot.
      remembered = ViewAsLambda9(12, receiveSnapshot)
      composer.updateRememberedValue(value = remembered)
    }
    val onBack: Function0<Unit> = remembered as Function0<Unit>
    remembered = composer.rememberedValue()
    if (remembered === empty) {
      remembered = ViewAsLambda9(13, pairing)
      composer.updateRememberedValue(value = remembered)
    }
    val onRestore: Function0<Unit> = remembered as Function0<Unit>
    remembered = composer.rememberedValue()
    if (remembered === empty) {
      remembered = ViewAsLambda9(14, codec)
      composer.updateRememberedValue(value = remembered)
    }
    RecoverScreen(
      host,
      enabled,
      onBack,
      null,
      null,
      null,
      null,
      onRestore,
      remembered as Function0<Unit>,
      null,
      null,
      relay,
      composer,
      817889664
    )
    return Unit
  }
}
