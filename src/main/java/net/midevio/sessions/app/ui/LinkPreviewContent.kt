package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.text.TextStyle
import kotlin.jvm.functions.Function2

internal class LinkPreviewContent(
  val first: String,
  val second: TextStyle,
  val third: Long,
  val fourth: Boolean,
  val changed: Int,
  private val classId: Int,
) : Function2<Any?, Any?, Any?> {
  override fun invoke(
    composer: Any?,
    changedFlags: Any?,
  ) {
    // Both branches make the same LinkPreviewCard call. Or-ing 1 into changed sets its lowest bit
    // before updateChangedFlags, so changed 6 becomes 7.
    when (this.classId) {
      0 ->
        LinkPreviewCard(
          first,
          second,
          third,
          fourth,
          composer as ComposerImpl,
          AnchoredGroupPath.updateChangedFlags(changed or 1),
        )

      else ->
        LinkPreviewCard(
          first,
          second,
          third,
          fourth,
          composer as ComposerImpl,
          AnchoredGroupPath.updateChangedFlags(changed or 1),
        )
    }
  }
}
