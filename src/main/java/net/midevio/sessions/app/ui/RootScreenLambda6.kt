/*
 * Adapts the untyped three-argument content call of BoxWithConstraints into one call of
 * OwnerRootScreenContent. It holds no logic of its own: each call unpacks the scope, composer and
 * flags from its arguments and hands them on after the 24 captured states, holders, host, relay
 * and callbacks. Every field is captured once when the object is built, and each composition
 * reuses it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.RescueRelay

// BoxWithConstraints content of the owner root screen; forwards all captured state.
internal class RootScreenLambda6(
  private val viewModel: SessionsViewModel,
  private val offlineBanner: MutableState<Any?>,
  private val closeToast: State<Any?>,
  private val showToast: State<Any?>,
  private val error: MutableState<Any?>,
  private val refreshPop: MutableState<Any?>,
  private val rotateDismissed: MutableState<Any?>,
  private val rotateCount: MutableState<Any?>,
  private val rotateSessionId: MutableState<Any?>,
  private val rotatePending: MutableState<Any?>,
  private val recovery: MutableState<Any?>,
  private val io: MutableState<Any?>,
  private val savedStartDestination: MutableState<Any?>,
  private val openLogin: MutableState<Any?>,
  private val host: AppHost,
  private val onPair: Function1<Any?, Any?>,
  private val primaryState: State<Any?>,
  private val secondaryState: State<Any?>,
  private val primaryHolder: MutableState<Any?>,
  private val secondaryHolder: MutableState<Any?>,
  private val statusState: State<Any?>,
  private val relay: RescueRelay,
  private val detailState: State<Any?>,
  private val detailHolder: MutableState<Any?>
) : Function3<Any?, Any?, Any?, Any?> {
  /**
   * The arguments arrive as Any?, so a caller that passes other types makes these casts throw
   * ClassCastException before any content is drawn.
   */
  override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
    val scope: BoxWithConstraintsScope = p1 as BoxWithConstraintsScope
    val composer: Composer = p2 as Composer
    // The Int flags the caller supplies for this call are forwarded unchanged.
    val changed: Int = p3 as Int
    // Arguments are positional, so this order must match the parameter list of
    // OwnerRootScreenContent: the captured values come first, then scope, composer and changed.
    OwnerRootScreenContent(
      viewModel,
      offlineBanner,
      closeToast,
      showToast,
      error,
      refreshPop,
      rotateDismissed,
      rotateCount,
      rotateSessionId,
      rotatePending,
      recovery,
      io,
      savedStartDestination,
      openLogin,
      host,
      onPair,
      primaryState,
      secondaryState,
      primaryHolder,
      secondaryHolder,
      statusState,
      relay,
      detailState,
      detailHolder,
      scope,
      composer,
      changed
    )
    // The declared return type Any only satisfies Function3, and every call returns Unit.
    return Unit
  }
}
