package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import net.midevio.sessions.app.AppHost

// Recomposes `ViewAsPill` with the captured host, active session and accent colour.
internal class ViewAsPillContent(
  private val host: AppHost,
  private val active: ViewAs.Active,
  private val accent: Long,
  private val changed: Int,
) {
  @Composable
  operator fun invoke(box: BoxScope) {
    // The captured `changed` flags are not used.
    with(box) { ViewAsPill(host, active, accent) }
  }
}
