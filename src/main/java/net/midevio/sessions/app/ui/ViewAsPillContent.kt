package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import net.midevio.sessions.app.AppHost

// Recomposes `ViewAsPill` with the captured host, active session and accent colour.
internal class ViewAsPillContent(
  private val host: AppHost,
  private val active: ViewAs.Active,
  private val accent: Long,
  private val changed: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, parentChanged: Int) {
    // ORs 1 into the captured `changed` before `updateChangedFlags`. `parentChanged` is not used.
    val flags = updateChangedFlags(changed or 1)
    ViewAsPill(host, active, accent, composer, flags)
  }
}
