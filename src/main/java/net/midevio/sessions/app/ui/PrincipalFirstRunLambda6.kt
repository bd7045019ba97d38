/*
 * Packs two unrelated callbacks into one Function1 by reusing its fields. In kind 0, first and
 * list2 hold the word list and the draft, and value holds the index. In kind 1 they hold the two
 * placeables and value holds the bottom edge. Invoke casts them back by kind.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.layout.Placeable

/**
 * Kind 0 stores an entered word at its index and clears the draft; kind 1
 * places one placeable at the top and the other against the bottom edge.
 */
internal class PrincipalFirstRunLambda6 private constructor(
    private val first: Any?,
    private val value: Int,
    private val list2: Any?,
    private val kind: Int,
) : Function1<Any?, Unit> {

  constructor(list: SnapshotStateList<String>, index: Int, draft: MutableState<String>) : this(
    first = list,
    value = index,
    list2 = draft,
    kind = 0,
  )

  constructor(amber: Placeable, rose: Placeable, dropShadow: Int) : this(
    first = amber,
    value = dropShadow,
    list2 = rose,
    kind = 1,
  )

  override fun invoke(p1: Any?) {
    when (this.kind) {
      0 -> {
        val words = this.first as SnapshotStateList<String>
        val index = this.value
        val draft = this.list2 as MutableState<String>
        words[index] = p1 as String
        draft.value = ""
      }

      else -> {
        val amber = this.first as Placeable
        val rose = this.list2 as Placeable
        val layout = p1 as Placeable.PlacementScope
        with(layout) { amber.place(0, 0) }
        // Example: with a value of 800 and a rose height of 120, rose's top is placed at 680, so
        // its bottom sits on 800.
        val roseAbove = this.value - rose.height
        with(layout) { rose.place(0, roseAbove) }
      }
    }
  }
}
