/*
 * Casts its loosely typed captures to whatever each case needs and hands them to a flow function.
 * What `slot`, `phase`, `currentUserDetail` and `networkEntry` hold depends on `id`, so a caller
 * must pass matching objects or a cast throws. Cases 0, 2 and 3 set `detail` to true synchronously
 * and then launch on `scope`. Cases 1 and 4 pass `scope` to a helper instead of launching here.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.netRestoreStart

// Click handlers sharing one capture list: by `id` it starts the view-as pill action, a network
//       restore, a sign-in, the person sheet's chat-space setup, or a YubiKey signature.
internal class SignFlowAction(
  private val id: Int,
  private val scope: CoroutineScope,
  private val detail: MutableState<*>,
  private val slot: Any?,
  private val status: MutableState<*>,
  private val phase: Any?,
  private val currentUserDetail: Any?,
  private val networkEntry: Any?,
) : () -> Unit {
  /**
   * Casts to a generic `MutableState` are checked only as `MutableState` at runtime. A wrong
   * element type fails later, when a value is read or used.
   */
  @Suppress("UNCHECKED_CAST")
  public override fun invoke() {
    when (id) {
      0 -> {
        // Case 0 needs an AppHost in `slot` and states in the last three captures.
        val host = slot as AppHost
        val phaseState = phase as MutableState<*>
        val userState = currentUserDetail as MutableState<*>
        val entryState = networkEntry as MutableState<*>
        (detail as MutableState<Boolean>).value = true
        // `detail` is already true when `viewAsPillConfirm` begins.
        scope.launch {
          viewAsPillConfirm(host, status, detail, phaseState, userState, entryState)
        }
      }
      1 -> {
        // Case 1 reuses `slot` for a RescueRelay instead of a host.
        val relay = slot as RescueRelay
        val phaseState = phase as MutableState<*>
        val userState = currentUserDetail as MutableState<*>
        val entryState = networkEntry as MutableState<*>
        // `netRestoreStart` runs here synchronously, and its result becomes the last argument of
        // `networkRestoreAct`.
        networkRestoreAct(scope, entryState, detail, netRestoreStart(relay, detail, status, phaseState, userState))
      }
      2 -> {
        // Case 2 reads `networkEntry` as a sign-in callback, not a state.
        val onSignIn = networkEntry as (Any?) -> Any?
        val phaseState = phase as MutableState<Any?>
        val host = slot as AppHost
        val userState = currentUserDetail as MutableState<*>
        (detail as MutableState<Boolean>).value = true
        (status as MutableState<Any?>).value = null
        // The status and phase are cleared before the launch, so values left from an earlier
        // attempt are gone before `signInWith` runs.
        phaseState.value = null
        scope.launch {
          signInWith(onSignIn, host, status, phaseState, userState, detail)
        }
      }
      3 -> {
        // Case 3 reuses `phase` as the message text and `status` as a colour state.
        val message = phase as MutableState<String?>
        val api = networkEntry as SessionsApi
        val person = slot as Person
        val userState = currentUserDetail as MutableState<*>
        (detail as MutableState<Boolean>).value = true
        (status as MutableState<Color>).value = Seq1.Display.copy(alpha = 0.5f)
        // The message and colour are set before the coroutine starts, so they show while
        // `setUpChatSpace` works.
        message.value = "Setting up their chat space\u2026"
        scope.launch {
          setUpChatSpace(message, status, userState, detail, person, api)
        }
      }
      else -> {
        // Every id other than 0–3, including negative ones, lands here. `phase` must then be a
        // `SignPhase.Ready`, whose `r` goes to the signing helper.
        val ready = phase as SignPhase.Ready
        val key = currentUserDetail as AndroidYubiKey
        val api = networkEntry as SessionsApi
        val app = slot as SessionsApp
        signWithYubiKey(key, scope, detail, status, api, app, ready.r)
      }
    }
  }
}
