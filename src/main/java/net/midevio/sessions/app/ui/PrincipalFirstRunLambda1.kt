package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntOffset

/**
 * Small handlers over one state: kinds 0 and 2 are buttons, kind 1 forwards
 * a drag amount to the callback held in the state, kind 3 moves the offset
 * held in the state by a drag.
 */
internal class PrincipalFirstRunLambda1(
    private val kind: Int,
    private val authenticated: MutableState<*>,
) : Function2<PointerInputChange, Any, Unit> {

  @Composable
  operator fun invoke() {
    if (kind == 0) {
      RecoverButton("SHOW MY WORDS", "firstrun-show") {
        (authenticated as MutableState<Boolean>).value = true
      }
    } else {
      RecoverButton("TERMINAL", "rescue-open-terminal") {
        (authenticated as MutableState<Boolean>).value = true
      }
    }
  }

  override fun invoke(change: PointerInputChange, offset: Any) {
    // The change is consumed before either kind acts, so parent pointer handlers don't also act on
    // this drag.
    change.consume()
    // Kind 1 needs a (Float) -> Unit in the state and a Float amount; any other kind needs an
    // IntOffset state and an Offset amount.
    if (kind == 1) {
      (authenticated.value as (Float) -> Unit).invoke(offset as Float)
    } else {
      // Fractions are dropped on each event: a drag of (2.7, -1.4) moves the offset by (2, -1).
      var drag = offset as Offset
      val current = authenticated.value as IntOffset
      (authenticated as MutableState<IntOffset>).value =
        IntOffset(current.x + drag.x.toInt(), current.y + drag.y.toInt())
    }
  }
}
