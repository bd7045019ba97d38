package net.midevio.sessions.app

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import com.google.firebase.FirebaseApp
import net.midevio.kit.android.Amber
import net.midevio.kit.android.AmberSignIn
import net.midevio.kit.android.AmberSigner
import net.midevio.kit.android.AndroidHaptics
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.android.MicGate
import net.midevio.kit.core.ClientReport
import net.midevio.kit.core.SessionToken
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.ClientReporter
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.app.ui.UiZoom
import net.midevio.sessions.app.voice.Outbox
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.json
import okhttp3.OkHttpClient
import net.midevio.kit.core.AuthClient
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.app.ui.startDisposability

/**
 * Process-wide state for the sessions app: the identity/token store, app-scoped coroutines,
 * and the sign-in and token-renewal paths.
 */
class SessionsApp : Application(), AppHost, Configuration.Provider {
  /**
   * Assigned in onCreate before anything reads it. Touching it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var store: TokenStore
    private set

  val cache by lazy { LocalCache(filesDir) }
  val http: OkHttpClient by lazy { OkHttpClient() }
  /**
   * SupervisorJob keeps one failed child from cancelling the other app-scoped coroutines.
   */
  override val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  // Reactive auth state the sign-in UI observes. Hydrated from the store at [onCreate], updated
  // on sign-in. The token is never exposed here — only the signed-in pubkey.
  private val _auth = MutableStateFlow<AuthState>(AuthState.SignedOut)
  override val auth: StateFlow<AuthState> = _auth
  /**
   * Held weakly so this process-wide object does not keep a destroyed Activity alive.
   */
  var activity: WeakReference<Activity>? = null
  /**
   * Serializes token() so concurrent callers share one renewal instead of each logging in.
   */
  private val renewLock = Mutex()

  /** USB stick writer, app-scoped so it outlives a single Activity. */
  val stickWriter by lazy { UsbStickWriter(this) }

  /** YubiKey access, app-scoped like [stickWriter]. */
  val yubiKey by lazy { AndroidYubiKey(this) }

  override val clientName: String = "android"

  /** WorkManager starts on first use with the default configuration, as well as from its initializer. */
  override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

  override suspend fun accessToken(): String = token().token

  override suspend fun startup() = startDisposability(this)

  /** The session token for the push registration; renewed when near expiry. */
  suspend fun refreshAuth(): String = token().token

  /** A messaging token from FCM: registered with the server when signed in. */
  fun onFirebaseToken(token: String) = PushService.register(this, token)

  // Kit's sign-in flow, backed by the local Amber signer app.
  val signIn: AmberSignIn by lazy { AmberSignIn { signInWithAmber() } }

  // Asks the local Amber app for the identity and wraps it as a signer.
  val principalAmber: suspend () -> AmberSigner = {
    val (pubkey, signerPackage) = Amber.getPublicKey()
    AmberSigner(this@SessionsApp, pubkey, signerPackage)
  }

  /**
   * Throws when no pubkey is stored. Uses a fixed signer package when none was saved.
   */
  override suspend fun signEvent(unsigned: String): String {
    val pubkey = store.pubkey ?: error("signed out")
    val signerPackage = store.delegate.getString("signer_package", null)
      ?: "com.greenart7c3.nostrsigner"
    return AmberSigner(this, pubkey, signerPackage).signEvent(unsigned)
  }
  override val identityPubkey: String? get() = store.pubkey
  override val deviceDescription: String
    get() = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
  override fun openUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Without a live Activity the intent starts from the application context, which requires
    // FLAG_ACTIVITY_NEW_TASK.
    activity?.get()?.startActivity(intent) ?: run { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(intent) }
  }
  override val storageDir: File get() = filesDir

  /** AppHost: a named private SharedPreferences file. */
  override fun prefs(name: String): SharedPrefsStore = SharedPrefsStore(getSharedPreferences(name, MODE_PRIVATE))

  override fun haptic(h: Haptic) {
    // Falls back to the application context when no Activity is attached.
    val ctx: Context = activity?.get() ?: this
    when (h) {
      Haptic.LIGHT -> AndroidHaptics.predefined(ctx, VibrationEffect.EFFECT_TICK, 10, 60)
      Haptic.MEDIUM -> AndroidHaptics.predefined(ctx, VibrationEffect.EFFECT_CLICK, 20, 140)
      Haptic.HEAVY -> AndroidHaptics.predefined(ctx, VibrationEffect.EFFECT_HEAVY_CLICK, 35, 255)
      Haptic.ERROR -> AndroidHaptics.predefined(ctx, VibrationEffect.EFFECT_DOUBLE_CLICK, 30, 160)
      Haptic.SUCCESS -> AndroidHaptics.predefined(ctx, VibrationEffect.EFFECT_CLICK, 20, 140)
      Haptic.WARN -> {
        // No vibrator means Warn silently does nothing.
        val v = AndroidHaptics.vibrator(ctx) ?: return
        // Two 40 ms pulses at amplitude 200 with a 60 ms gap between them. -1 means the pattern
        // does not repeat.
        v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 40, 60, 40), intArrayOf(0, 200, 0, 200), -1))
      }
    }
  }

  override fun notify(title: String, text: String) {
    val nm = getSystemService(NotificationManager::class.java)!!
    // Runs on every call. Creating a channel whose id already exists does not add a second one.
    nm.createNotificationChannel(NotificationChannel("voice-delivery", "Voice Transcription", NotificationManager.IMPORTANCE_HIGH))
    // Any failure while building or posting the notification is dropped, so notify does not throw
    // from here.
    runCatching {
      // The id is always in 0..99999. For example, 12_345_678 ms gives 45_678.
      val id = (System.currentTimeMillis() % 100000).toInt()
      val notification = NotificationCompat.Builder(this, "voice-delivery")
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .build()
      nm.notify(id, notification)
    }
  }

  /**
   * Order matters here: the hosts are installed and store is built before the reporter, hydration
   * and queues, which read them.
   */
  override fun onCreate() {
    super.onCreate()
    Platform.current = this
    Kit.current = this
    store = TokenStore(this)
    check(Kit.current != null) { "Kit.install() not called" }

    // UI zoom: load the saved per-install zoom at startup, clamped to the supported range.
    val uiPrefs = prefs("ui")
    UiZoom.prefs = uiPrefs
    // A missing value defaults to 1.0. A stored 2.0 becomes 1.6.
    UiZoom.zoom.value = uiPrefs.p.getFloat("zoom", 1.0f).coerceIn(0.7f, 1.6f)

    MicGate.appName = "Nimbus Sessions"
    // Wire Kit's shared client-issue reporter: each report is posted to the server.
    ClientReporter.install { report ->
      val api = SessionsApi(ServerConfig.baseUrl, http) { token().token }
      api.request(
        "POST",
        "/api/client-report",
        json.encodeToJsonElement(ClientReport.serializer(), report) as JsonObject,
      )
    }
    ClientReporter.drain()  // opportunistically send any queued reports

    // Hydrate from the store: a persisted identity pubkey + a stored token ⇒ signed in.
    // (Avoids a needless sign-in prompt on cold start; token() still renews on expiry.)
    val pk = store.pubkey
    // Token expiry is not checked here. Both a pubkey and a token must be present.
    if (pk != null && store.token != null) _auth.value = AuthState.SignedIn(pk)

    // Drain any chat messages queued while offline.
    if (ChatOutbox.load().isNotEmpty()) ChatOutbox.drain()

    Recordings.refresh()
    if (Outbox.pending().isNotEmpty()) Outbox.drain()

    // Register this device for push once signed in. Firebase reads its options from the app's
    // strings (google_app_id, ...); FCM's delivery and token are the host's part.
    FirebaseApp.initializeApp(this)
    PushService.registerWhenSignedIn(this)

    // Daily restore-image refresh, on an unmetered network while charging.
    val restoreImage = PeriodicWorkRequestBuilder<RestoreImageWorker>(1, TimeUnit.DAYS)
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.UNMETERED)
          .setRequiresCharging(true)
          .build(),
      )
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
      .build()
    // KEEP leaves an already scheduled "restore-image" job alone, so running this on each launch
    // does not reset its period. Retries back off exponentially from 30 minutes.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
      "restore-image",
      ExistingPeriodicWorkPolicy.KEEP,
      restoreImage,
    )
  }

  /**
   * Returns the stored token unless it is missing or within 604_800 s (7 days) of expires_at. For
   * example, with expires_at = 1_000_000 it renews once now reaches 395_200.
   */
  suspend fun token(): SessionToken = renewLock.withLock {
    val stored = store.token
    val nowSeconds = System.currentTimeMillis() / 1_000
    // Renew when missing or within a week of expiry.
    if (
      stored != null &&
      nowSeconds < stored.expires_at - 604_800L
    ) return@withLock stored

    // Renewal needs a stored identity and throws when signed out.
    val pubkey = store.pubkey ?: error("signed out")
    val signerPackage = store.delegate.getString("signer_package", null)
      ?: "com.greenart7c3.nostrsigner"
    // The new token is persisted before it is returned.
    AuthClient(http, ServerConfig.baseUrl).login(
      AmberSigner(this, pubkey, signerPackage),
    ).also { store.token = it }
  }

  /** Signs in through the local Amber signer app and stores the identity, signer and session token. */
  suspend fun signInWithAmber() {
    // Login happens before anything is written. If it throws, the previous identity, signer and
    // token stay as they were.
    val (pubkey, signerPackage) = Amber.getPublicKey()
    val token = AuthClient(http, ServerConfig.baseUrl).login(
      AmberSigner(this, pubkey, signerPackage),
    )
    store.delegate.edit { putString("pubkey", pubkey) }
    store.delegate.edit { putString("signer_package", signerPackage) }
    store.token = token
    // Unlocks and publishes SignedIn only after the token is persisted.
    BiometricGate.locked.value = false
    _auth.value = AuthState.SignedIn(pubkey)
  }

  /** The clipboard's first item as a pasted image (InputField's paste), or null when it is no image. */
  fun clipboardImage(): PickedFile? {
    val clip = getSystemService(ClipboardManager::class.java)?.primaryClip ?: return null
    val uri = clip.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri ?: return null
    val mime = contentResolver.getType(uri) ?: clip.description.getMimeType(0) ?: return null
    return if (mime.startsWith("image/")) ClipboardImageFile(mime, this, uri) else null
  }

  /**
   * Copy text to the system clipboard.
   */
  fun copyToClipboard(text: String) {
    val cm = getSystemService(ClipboardManager::class.java) ?: return
    cm.setPrimaryClip(ClipData.newPlainText("nimbus", text))
  }
}
