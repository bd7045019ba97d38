/*
 * Replays a deferred composable call. Ids 0 and 1 render StagedAttachments from a
 * SnapshotStateList stored in first. The secondary constructor sets id 2, which installs
 * PlatformBackHandler with flag and the Function0 held in first.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class StagedAttachmentsContent(
  val first: Any?,
  val flag: Boolean,
  val changed: Int,
  private val classId: Int,
) {
  constructor(
    flag: Boolean,
    function: Function0<Unit>,
    changed: Int,
  ) : this(function, flag, changed, 2)

  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke() {
    // first must match the branch: a SnapshotStateList for ids 0 and 1 and a Function0 otherwise,
    // or the cast throws.
    when (this.classId) {
      0 ->
        StagedAttachments(
          first as SnapshotStateList<StagedAttachment>,
          flag,
        )

      1 ->
        StagedAttachments(
          first as SnapshotStateList<StagedAttachment>,
          flag,
        )

      else ->
        PlatformBackHandler(
          flag,
          first as Function0<Unit>,
        )
    }
  }
}
