/*
 * Stores the two strings for OptionPicture and renders it with them, in the same order, each time
 * the object is invoked, whatever classId holds.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import kotlin.jvm.functions.Function2

internal class OptionPictureContent(
  changed: Int,
  private val classId: Int,
  val first: String,
  val second: String,
) {
  @Composable
  operator fun invoke() {
    when (this.classId) {
      0 ->
        OptionPicture(
          first,
          second,
        )

      else ->
        OptionPicture(
          first,
          second,
        )
    }
  }
}
