package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.core.DeviceKey
import net.midevio.sessions.app.AppHost

/**
 * Signing in with a key that was just made: kind 0 is the sign-in button,
 * kind 1 the share-your-key step with the card that holds that button.
 *
 * [good] holds the status line and [refresh] its colour.
 */
internal class PrincipalFirstRunLambda0 private constructor(
    private val kind: Int,
    private val scope: CoroutineScope,
    private val host: AppHost,
    private val key: DeviceKey,
    private val busy: MutableState<Boolean>,
    private val good: MutableState<String>,
    private val refresh: MutableState<Color>,
) {

  constructor(
    scope: CoroutineScope,
    host: AppHost,
    key: DeviceKey,
    busy: MutableState<Boolean>,
    good: MutableState<String>,
    refresh: MutableState<Color>,
  ) : this(0, scope, host, key, busy, good, refresh)

  constructor(
    host: AppHost,
    key: DeviceKey,
    good: MutableState<String>,
    refresh: MutableState<Color>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
  ) : this(1, scope, host, key, busy, good, refresh)

  @Composable
  operator fun invoke() {
    if (kind == 0) {
      // The label and enabled flag follow busy, so the button reads CHECKING… and is disabled
      // while an attempt runs.
      var signLabel = if (busy.value) "CHECKING…" else "SIGN IN"
      var signEnabled = !busy.value
      RecoverButton(signLabel, "firstrun-signin", enabled = signEnabled) {
        // A tap while an attempt is running does nothing.
        if (!busy.value) {
          // busy is set before the launch so a second tap in the same frame is refused;
          // shareNewKeyAttempt clears it when the attempt ends.
          busy.value = true
          scope.launch {
            shareNewKeyAttempt(host, key, good, refresh, busy)
          }
        }
      }
    } else {
      Para("Your paper is checked. Now Morgan needs your public key to let you in.")
      val pubkey = key.pubkey
      ShareKeyCard(host, pubkey) {
        good.value = "Copied."
        // The colour is reset to Unspecified so an earlier amber failure colour doesn't carry over
        // to the copied notice.
        refresh.value = Color.Unspecified
      }
      RecoverCard("WHEN MORGAN HAS ADDED YOU", "firstrun-signin-card") {
        // The card hosts a kind 0 instance built from the same states, so its button shares busy
        // and the status line with this step.
        PrincipalFirstRunLambda0(scope, host, key, busy, good, refresh)()
      }
    }
  }
}
