package net.midevio.kit.android

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Sends an intent to the signer app and suspends until its result is
 * delivered. Rejection is a throw, not a callback.
 */
object SignerIntents {
  /** Registered by [MainActivity]; null until the activity exists. */
  var launcher: ActivityResultLauncher<Intent>? = null
  /**
   * Holds the one request whose result is still awaited.
   */
  private var pending: CompletableDeferred<ActivityResult>? = null
  private val lock = Mutex()

  /**
   * Launches [intent] and suspends until the signer answers. Returns
   * the result payload, or throws [Rejected] on any non-OK outcome.
   * Serialized: one request in flight at a time (a second launch
   * before the first result is delivered would orphan the first).
   */
  suspend fun launch(intent: Intent): Intent {
    // The mutex is held across await, so a second caller waits for the first full round trip, not
    // just its launch.
    lock.withLock {
      val l = launcher ?: throw Rejected("App must be open to ask Amber")
      val d = CompletableDeferred<ActivityResult>()
      pending = d
      // The flag must be up before the activity stops, so BiometricGate
      // does not lock behind the signer. The launch runs on the main thread.
      withContext(Dispatchers.Main) { BiometricGate.suppressed = true; l.launch(intent) }
      val result = d.await()
      pending = null
      val data = result.data
      // A non-OK code and a missing payload both count as cancellation.
      if (result.resultCode != Activity.RESULT_OK || data == null)
        throw Rejected("Sign-in was cancelled in Amber. Try again when ready.")
      // An OK result may still carry a rejected flag from the signer.
      if (data.getBooleanExtra("rejected", false))
        throw Rejected("Request rejected in Amber")
      return data
    }
  }

  /** Hands the signer's answer (from [launcher]'s callback) to the request awaiting it. */
  fun deliver(resultCode: Int, data: Intent?) {
    pending?.complete(ActivityResult(resultCode, data))
  }

  /** The single throw for every signer refusal in the app. */
  class Rejected(msg: String) : Exception(msg)
}
