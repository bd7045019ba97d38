package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import kotlin.jvm.functions.Function2

/**
 * Recomposition lambda that calls OptionPicture again with the captured strings. The changed
 * constructor argument is not stored.
 */
internal class OptionPictureContent(
  changed: Int,
  private val classId: Int,
  val first: String,
  val second: String,
) : Function2<Any?, Any?, Any?> {
  override fun invoke(
    composer: Any?,
    changedFlags: Any?,
  ) {
    // Both branches make the same call. The changed flags are built from 1, not from changedFlags.
    when (this.classId) {
      0 ->
        OptionPicture(
          first,
          second,
          composer as ComposerImpl,
          AnchoredGroupPath.updateChangedFlags(1),
        )

      else ->
        OptionPicture(
          first,
          second,
          composer as ComposerImpl,
          AnchoredGroupPath.updateChangedFlags(1),
        )
    }
  }
}
