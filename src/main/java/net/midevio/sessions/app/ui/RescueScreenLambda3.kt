/*
 * Stores the arguments for RescueScreen and renders it from a composable invoke. Both kind
 * branches make the same call with host, signedIn, onDone and relay, so kind does not change what
 * is drawn.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.RescueRelay

class RescueScreenLambda3 {
  val kind: Int

  val host: AppHost

  val signedIn: Boolean

  val onDone: () -> Unit

  val relay: RescueRelay

  constructor(host: AppHost, signedIn: Boolean, onDone: () -> Unit, relay: RescueRelay, changed: Int, kind: Int) {
    this.kind = kind
    this.host = host
    this.signedIn = signedIn
    this.onDone = onDone
    this.relay = relay
  }

  @Composable
  operator fun invoke() {
    when (kind) {
      0 -> RescueScreen(host, signedIn, onDone, relay)
      else -> RescueScreen(host, signedIn, onDone, relay)
    }
  }
}
