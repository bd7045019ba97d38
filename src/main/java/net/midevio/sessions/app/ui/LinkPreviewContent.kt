/*
 * Captures the text, style, packed color and flag for LinkPreviewCard so that invoking the object
 * renders the card later; every classId makes the same call.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

internal class LinkPreviewContent(
  val first: String,
  val second: TextStyle,
  val third: Long,
  val fourth: Boolean,
  val changed: Int,
  private val classId: Int,
) {
  @Composable
  operator fun invoke() {
    // Color(third.toULong()) restores the Color whose bits third holds.
    when (this.classId) {
      0 ->
        LinkPreviewCard(
          first,
          second,
          Color(third.toULong()),
          fourth,
        )

      else ->
        LinkPreviewCard(
          first,
          second,
          Color(third.toULong()),
          fourth,
        )
    }
  }
}
