/*
 * A no-argument handler that writes a constant chosen by `id` into one state. Ids 0, 1, 13 and 14,
 * and any id outside 0–23, write true. Ids 4 and 5 write null. Every other id from 2 to 23 writes
 * false.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

// Sets `syncState` to the value selected by `id`.
internal class StateFlag(
  private val id: Int,
  private val syncState: MutableState<*>,
) : () -> Unit {
  /**
   * The cast is unchecked, so the null written for ids 4 and 5 fails only when a reader expects a
   * non-null value.
   */
  @Suppress("UNCHECKED_CAST")
  public override fun invoke() {
    val state = syncState as MutableState<Any?>
    when (id) {
      0 -> {
        state.value = true
      }
      1 -> {
        state.value = true
      }
      2 -> {
        state.value = false
      }
      3 -> {
        state.value = false
      }
      4 -> {
        state.value = null
      }
      5 -> {
        state.value = null
      }
      6 -> {
        state.value = false
      }
      7 -> {
        state.value = false
      }
      8 -> {
        state.value = false
      }
      9 -> {
        state.value = false
      }
      10 -> {
        state.value = false
      }
      11 -> {
        state.value = false
      }
      12 -> {
        state.value = false
      }
      13 -> {
        state.value = true
      }
      14 -> {
        state.value = true
      }
      15 -> {
        state.value = false
      }
      16 -> {
        state.value = false
      }
      17 -> {
        state.value = false
      }
      18 -> {
        state.value = false
      }
      19 -> {
        state.value = false
      }
      20 -> {
        state.value = false
      }
      21 -> {
        state.value = false
      }
      22 -> {
        state.value = false
      }
      23 -> {
        state.value = false
      }
      else -> state.value = true
    }
  }
}
