package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset

// By `id`: reads the offset held in `state`, appends an attachment's URL to the draft text,
//       or stores the given number or text.
internal class StateUpdate(
  private val state: MutableState<*>,
  private val id: Int,
) : (Any?) -> Any {
  @Suppress("UNCHECKED_CAST")
  public override fun invoke(value: Any?): Any {
    when (id) {
      // Returns the held offset and ignores `value`. The other branches return Unit.
      0 -> {
        return state.value as IntOffset
      }
      1 -> {
        val attachment = value as Attachment
        val text = state as MutableState<String>
        // Example: draft "hi  " with URL "u" becomes "hi u ". An empty draft gives "u ", because
        // trimStart drops the leading space.
        text.value = (text.value.trimEnd() + " " + attachment.url + " ").trimStart()
        return Unit
      }
      2 -> {
        (state as MutableState<Int>).value = value as Int
        return Unit
      }
      else -> {
        (state as MutableState<String>).value = value as String
        return Unit
      }
    }
  }
}
