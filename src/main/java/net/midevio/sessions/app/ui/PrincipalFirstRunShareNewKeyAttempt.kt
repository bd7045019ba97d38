package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost

/**
 * Signs in with the key that was just made, off the main thread. A failure
 * is shown on the status line in amber; [busy] is cleared either way.
 */
internal suspend fun shareNewKeyAttempt(
  app: AppHost,
  key: DeviceKey,
  line: MutableState<String>,
  lineColour: MutableState<Color>,
  busy: MutableState<Boolean>,
) {
  var error: Throwable? = null
  // Any Throwable except cancellation is caught, so execution reaches the busy reset at the end.
  try {
    // The sign-in runs on the IO dispatcher; the state writes below happen back on the caller's
    // context.
    withContext(Dispatchers.IO) {
      PrincipalSession.signIn(app, key, "made")
    }
  } catch (e: Throwable) {
    if (e is CancellationException) throw e
    error = e
  }
  if (error != null) {
    // Not yet added as a principal: name the next step instead of the error.
    val reason0 = (error as? AuthError.Rejected)?.reason
    // Other rejections, and every other error, show the text from PrincipalSession.explain.
    val text = if (reason0 == "not_a_principal")
      "Morgan has not added you yet. Send him your key above, then try again."
    else
      PrincipalSession.explain(error)
    line.value = text
    lineColour.value = Seq1.Amber300
  }
  // On success the status line and colour are left as they were; busy is cleared on both paths,
  // which re-enables the sign-in button.
  busy.value = false
}
