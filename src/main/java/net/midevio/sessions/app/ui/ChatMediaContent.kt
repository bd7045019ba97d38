/*
 * Holds the arguments of one of two composable calls and replays that call when invoked. The
 * String-based constructor sets classId 0 and renders ChatFileCard. The callback-based constructor
 * sets classId 1 and renders PaneDivider.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

internal class ChatMediaContent private constructor(
  private val classId: Int,
  val first: Any?,
  val second: Any?,
  val third: Any?,
  val fourth: Any?,
  val value: Long,
) {
  constructor(
    value: Long,
    function: Function1<*, Unit>,
    function1: Function0<Unit>,
    function2: Function0<Unit>,
    modifier: Modifier,
    changed: Int,
  ) : this(1, function, function1, function2, modifier, value)

  constructor(
    first: String,
    second: String,
    third: String,
    style: TextStyle,
    value: Long,
    changed: Int,
  ) : this(0, first, second, third, style, value)

  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke() {
    // value holds a Color's packed bits, and toULong rebuilds the same Color. Each cast must
    // follow the order in which its constructor stored first to fourth.
    when (this.classId) {
      0 ->
        ChatFileCard(
          first as String,
          second as String,
          third as String,
          fourth as TextStyle,
          Color(value.toULong()),
        )

      else ->
        PaneDivider(
          Color(value.toULong()),
          first as Function1<Any?, Unit>,
          second as Function0<Unit>,
          third as Function0<Unit>,
          fourth as Modifier,
        )
    }
  }
}
