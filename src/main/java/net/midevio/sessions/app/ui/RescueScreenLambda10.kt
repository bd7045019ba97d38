/*
 * Renders one of two text composables from a stored kind: 0 draws SectionLabel with the text, and
 * any other value draws ModelPill.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class RescueScreenLambda10(
  val changed: Int,
  val kind: Int,
  val text: String,
) {
  @Composable
  operator fun invoke() {
    when (kind) {
      0 -> {
        net.midevio.sessions.app.ui.SectionLabel(text)
      }
      else -> {
        ModelPill(text)
      }
    }
  }
}
