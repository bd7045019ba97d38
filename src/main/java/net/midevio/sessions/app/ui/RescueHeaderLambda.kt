/*
 * Captures the arguments of a RescueHeader call so the header can be rendered later from a
 * composable invoke, which passes title, subtitle, badge, onBack, state and onRetry straight
 * through in that order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class RescueHeaderLambda {
  val title: String

  val subtitle: String

  val badge: String

  val onBack: () -> Unit

  val state: RelayState

  /**
   * A null retry callback is handed on unchanged; RescueHeader decides how to treat it.
   */
  val onRetry: (() -> Unit)?

  val changed: Int

  val defaults: Int

  constructor(
    title: String,
    subtitle: String,
    badge: String,
    onBack: () -> Unit,
    state: RelayState,
    onRetry: (() -> Unit)?,
    changed: Int,
    defaults: Int,
  ) {
    this.title = title
    this.subtitle = subtitle
    this.badge = badge
    this.onBack = onBack
    this.state = state
    this.onRetry = onRetry
    this.changed = changed
    this.defaults = defaults
  }

  @Composable
  operator fun invoke() {
    RescueHeader(title, subtitle, badge, onBack, state, onRetry)
  }
}
