package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.RescueRelay

class RescueScreenLambda3 : Function2<Composer, Int, Unit> {
  val kind: Int

  val host: AppHost

  val signedIn: Boolean

  val onDone: () -> Unit

  val relay: RescueRelay

  /**
   * changed is accepted but not stored; invoke passes fixed flags instead.
   */
  constructor(host: AppHost, signedIn: Boolean, onDone: () -> Unit, relay: RescueRelay, changed: Int, kind: Int) {
    this.kind = kind
    this.host = host
    this.signedIn = signedIn
    this.onDone = onDone
    this.relay = relay
  }

  override fun invoke(composer: Composer, force: Int) {
    when (kind) {
      // Both kinds make the same RescueScreen call.
      0 -> RescueScreen(host, signedIn, onDone, relay, composer, updateChangedFlags(385))
      else -> RescueScreen(host, signedIn, onDone, relay, composer, updateChangedFlags(385))
    }
  }
}
