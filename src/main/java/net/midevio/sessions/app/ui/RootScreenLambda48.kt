/*
 * Handles a toggle in one of two ways, picked by classId. When enabled, each way calls a setter
 * with false and flips the Boolean in showGates. Otherwise it only calls a setter with true.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

// Panel toggle handlers; classId selects which of the two handlers runs.
internal class RootScreenLambda48(
  private val enabled: Boolean,
  private val showNotes: MutableState<Any?>,
  private val gateFocus: MutableState<Any?>,
  private val showGates: MutableState<Any?>,
  private val classId: Int
) : Function0<Unit> {
  override operator fun invoke() {
    when {
      classId == 0 -> {
        showNotes.value = null
        if (enabled) {
          setShowNotes(gateFocus, false)
          // showGates must hold a Boolean here, because the cast fails on null.
          showGates.value = !(showGates.value as Boolean)
        } else {
          setShowGates(showGates, true)
        }
      }
      else -> if (enabled) {
        setShowGates(showNotes, false)
        gateFocus.value = null
        showGates.value = !(showGates.value as Boolean)
      } else {
        setShowNotes(showGates, true)
      }
    }
  }
}
