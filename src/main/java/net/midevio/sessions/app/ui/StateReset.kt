/*
 * A no-argument handler that updates two states in one call, as chosen by `id`. Cases 2, 3 and 10
 * treat the second state as holding a function and call it. For those cases it must hold a `() ->
 * Any?` or the cast throws.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.PrincipalKey
import java.security.SecureRandom

// Updates a pair of states together, as selected by `id`.
internal class StateReset(
  private val primition: MutableState<*>,
  private val secondary: MutableState<*>,
  private val id: Int,
) : () -> Unit {
  @Suppress("UNCHECKED_CAST")
  public override fun invoke() {
    val first = primition as MutableState<Any?>
    val second = secondary as MutableState<Any?>
    when (id) {
      0 -> {
        first.value = false
        second.value = ""
      }
      1 -> {
        first.value = true
        second.value = null
      }
      2 -> {
        // `first` is cleared before the stored function runs, so the function sees it already
        // false.
        first.value = false
        (second.value as () -> Any?).invoke()
      }
      3 -> {
        first.value = false
        (second.value as () -> Any?).invoke()
      }
      // Case 4 toggles `first`, which must hold a non-null Boolean or the cast throws.
      4 -> first.value = !(first.value as Boolean)
      5 -> {
        first.value = false
        second.value = true
      }
      6 -> {
        first.value = FirstRunStep.Choose
        second.value = null
      }
      7 -> {
        // 16 random bytes of entropy become the recovery words.
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        first.value = PrincipalKey.entropyToWords(bytes)
        // The words are stored before the step moves to Words.
        second.value = FirstRunStep.Words
      }
      8 -> {
        first.value = "Copied. Paste it into a message to Dana."
        second.value = Seq1.Display.copy(alpha = 0.6f)
      }
      9 -> {
        first.value = null
        second.value = null
      }
      10 -> {
        // Case 10 calls the stored function only when `first` is true. Otherwise nothing changes.
        if (first.value as Boolean) {
          (second.value as () -> Any?).invoke()
        }
      }
      11 -> {
        first.value = false
        second.value = null
      }
      12 -> {
        first.value = false
        second.value = null
      }
      13 -> {
        first.value = false
        second.value = false
      }
      else -> {
        first.value = true
        // Any id outside 0–13 lands here, the reverse of case 0: `first` becomes true and `second`
        // an empty string.
        second.value = ""
      }
    }
  }
}
