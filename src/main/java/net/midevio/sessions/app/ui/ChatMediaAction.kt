/*
 * Provides a no-argument action whose effect depends on classId. Most ids write a fixed value
 * (true, false, null or a FirstRunStep) into the shared MutableState. Some ids flip a Boolean held
 * there, and others run a function stored in it or drive HeaderMenu and the recorder.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.app.voice.Recorder

internal class ChatMediaAction(
  private val classId: Int,
  val state: MutableState<Any?>,
) : Function0<Any?> {
  /**
   * Returns true for ids 20 and 21 and Unit for every other id, so callers can tell those two
   * apart by the result.
   */
  override fun invoke(): Any? {
    when (classId) {
      0 ->
        state.value = true

      1 -> {
        played = true
        state.value = true
      }

      2 -> state.value = true
      3 -> state.value = false
      4 -> state.value = true
      5 -> state.value = false
      6 -> state.value = true
      // Ids 7, 8, 12 and 16 need a Boolean in state; a null or any other value makes the cast
      // throw.
      7 -> state.value = !(state.value as Boolean)
      8 -> state.value = !(state.value as Boolean)
      9 -> state.value = null
      10 -> (state.value as Function0<*>).invoke()
      11 -> state.value = true
      12 ->
        if (state.value as Boolean) {
          // A true state hides the menu. A false state resets the selection to 0, clears
          // systemOpen and then sets open.
          HeaderMenu.hide()
        } else {
          HeaderMenu.selected.value = 0
          HeaderMenu.systemOpen.value = false
          HeaderMenu.open.value = true
        }

      13 -> state.value = false
      14 -> state.value = null
      15 -> state.value = null
      16 -> state.value = !(state.value as Boolean)
      17 -> state.value = null
      18 -> state.value = false
      19 -> state.value = true
      20 -> {
        (state.value as Function0<*>).invoke()
        return true
      }

      21 -> {
        // Stops a running recording, otherwise runs the stored action.
        if (PrincipalVoice.phases.value["+"] == PrincipalVoice.Phase.RECORDING) {
          Recorder.stop()
        } else {
          (state.value as Function0<*>).invoke()
        }
        return true
      }

      22 -> state.value = null
      23 -> state.value = false
      24 -> state.value = null
      25 -> state.value = true
      26 -> state.value = FirstRunStep.Existing
      27 -> state.value = FirstRunStep.Check
      28 -> state.value = FirstRunStep.Words
      else -> state.value = FirstRunStep.Share
    }
    return Unit
  }
}
