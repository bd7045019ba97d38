package net.midevio.kit.android

import android.os.Build
import android.os.Handler
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.core.os.ExecutorCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import net.midevio.sessions.app.MainActivity

/**
 * Re-locks when the app backgrounds and unlocks through the device's own
 * screen lock (biometrics, or the device PIN/pattern fallback).
 * The signed-in state is unchanged: the gate never re-authenticates
 * anything, it only shows UI.
 */
object BiometricGate {
  /**
   * Starts unlocked. Only onStop sets it, and only a successful prompt or a missing enrollment
   * clears it.
   */
  val locked = MutableStateFlow(false)
  val status = MutableStateFlow("LOCKED")
  var enrolled = false
  /**
   * Raised just before handing off to the signer so that stop does not lock; cleared on the next
   * onStart.
   */
  var suppressed = false

  fun prompt(activity: MainActivity) {
    // Without enrollment there is nothing to prompt with, so the gate opens at once.
    if (!enrolled) { locked.value = false; return }
    status.value = "CONFIRMING…"
    val info = BiometricPrompt.PromptInfo.Builder()
      .setTitle("Unlock SEQ1")
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL)
      .build()
    // getMainExecutor needs API 28; older devices get a main-looper Handler, so callbacks run on
    // the main thread either way.
    val executor = if (Build.VERSION.SDK_INT >= 28) ContextCompat.getMainExecutor(activity)
    else ExecutorCompat.create(Handler(activity.mainLooper))
    BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        status.value = "LOCKED"
        locked.value = false
      }
      // Errors, including a cancel, leave the gate locked; the lock screen's retry calls prompt
      // again.
      override fun onAuthenticationError(code: Int, msg: CharSequence) {
        status.value = "CONFIRM WITH DEVICE LOCK"
      }
    }).authenticate(info)
  }

  fun attach(activity: MainActivity, signedIn: () -> Boolean): DefaultLifecycleObserver = object : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
      suppressed = false   // coming back from a suppressed launch is not a background
      if (locked.value && signedIn()) prompt(activity)   // stay locked until auth; does not affect sign-in
    }
    override fun onStop(owner: LifecycleOwner) {
      // A configuration change (rotation, font scaling) briefly stops the activity;
      // that is not backgrounding, so it does not lock.
      if (enrolled && !suppressed && !activity.isChangingConfigurations && signedIn()) locked.value = true
    }
  }.also {
    // Enrolled means the device can confirm with biometrics or its own screen lock.
    enrolled = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or
      BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
    activity.lifecycle.addObserver(it)
  }

  @Composable
  fun LockScreen(activity: MainActivity, dark: Boolean) {
    val s by status.collectAsStateWithLifecycle()
    // Keyed on Unit, so it prompts once per entry into composition, not on each status change.
    LaunchedEffect(Unit) { prompt(activity) }
    net.midevio.kit.ui.LockScreen(s, dark) { prompt(activity) }
  }
}
