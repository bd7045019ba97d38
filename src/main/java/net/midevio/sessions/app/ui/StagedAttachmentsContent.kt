package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * classId 0 and 1 render StagedAttachments, reading first as a SnapshotStateList. Any other id
 * renders PlatformBackHandler, reading first as a callback.
 */
internal class StagedAttachmentsContent(
  val first: Any?,
  val flag: Boolean,
  val changed: Int,
  private val classId: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * Fixes classId to 2 so invoke takes the PlatformBackHandler branch. The callback moves into the
   * first slot.
   */
  constructor(
    flag: Boolean,
    function: Function0<Unit>,
    changed: Int,
  ) : this(function, flag, changed, 2)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(
    composer: Any?,
    changedFlags: Any?,
  ) {
    when (this.classId) {
      0 ->
        StagedAttachments(
          first as SnapshotStateList<StagedAttachment>,
          flag,
          composer as ComposerImpl,
          AnchoredGroupPath.updateChangedFlags(changed or 1),
        )

      1 ->
        StagedAttachments(
          first as SnapshotStateList<StagedAttachment>,
          flag,
          composer as ComposerImpl,
          AnchoredGroupPath.updateChangedFlags(changed or 1),
        )

      else ->
        PlatformBackHandler(
          flag,
          first as Function0<Unit>,
          composer as ComposerImpl,
          AnchoredGroupPath.updateChangedFlags(changed or 1),
        )
    }
  }
}
