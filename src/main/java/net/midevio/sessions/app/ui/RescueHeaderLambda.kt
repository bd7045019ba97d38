package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class RescueHeaderLambda : Function2<Composer, Int, Unit> {
  val title: String

  val subtitle: String?

  val badge: String

  val onBack: (() -> Unit)?

  val state: RelayState

  val onRetry: () -> Unit

  val changed: Int

  val defaults: Int

  constructor(
    title: String,
    subtitle: String?,
    badge: String,
    onBack: (() -> Unit)?,
    state: RelayState,
    onRetry: () -> Unit,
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

  /**
   * Re-invokes RescueHeader with the captured arguments, forcing it to run and passing defaults
   * through unchanged.
   */
  override fun invoke(composer: Composer, force: Int) {
    RescueHeader(title, subtitle, badge, onBack, state, onRetry, composer, updateChangedFlags(changed or 1), defaults)
  }
}
