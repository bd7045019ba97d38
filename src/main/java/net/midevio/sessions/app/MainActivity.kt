/*
 * Hosts the app's Compose UI and turns hardware keys and launch intents into app actions. onCreate
 * installs process-wide hooks (the signer launcher, the mic requester and a weak reference to this
 * activity), and onDestroy removes each one only if it still belongs to this instance.
 * dispatchKeyEvent maps key codes to Key through keyOf, then handleKey tests shortcuts in a fixed
 * priority order; press-and-hold shortcuts use flags on Shortcuts so auto-repeat does not fire
 * them twice. Launch intents wait in pendingShortcut until onResume turns them into Shortcut
 * events. An input-device listener, active from onStart to onStop, keeps KeyboardPresence current.
 */
package net.midevio.sessions.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.android.MicGate
import net.midevio.kit.android.SignerIntents
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.Seq1Theme
import net.midevio.sessions.app.ui.AdaptiveScale
import net.midevio.sessions.app.ui.BootSplashHost
import net.midevio.sessions.app.ui.RootScreen
import net.midevio.sessions.app.ui.SignedOutScreen
import net.midevio.sessions.app.ui.UiZoom
import net.midevio.sessions.app.voice.FabPhase
import net.midevio.sessions.app.voice.LaunchController
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.RecordingService
import net.midevio.sessions.app.voice.VoiceActions
import java.lang.ref.WeakReference

class MainActivity : FragmentActivity() {
    /**
     * Set on first creation and by onNewIntent, then cleared in onResume, so each intent is
     * handled only once.
     */
    private var pendingShortcut: Intent? = null
    /**
     * Every device change rescans all devices, so the device id is ignored.
     */
    private val inputListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = refreshKeyboard()
        override fun onInputDeviceChanged(deviceId: Int) = refreshKeyboard()
        override fun onInputDeviceRemoved(deviceId: Int) = refreshKeyboard()
    }

    private var micAskedBefore = false
    private var micRationaleBefore = false
    /**
     * Taken from elapsedRealtime, a monotonic clock that wall-clock changes do not affect.
     */
    private var micAskedAt = 0L
    /**
     * Holds the exact lambda given to MicGate, so onDestroy can compare by identity and leave
     * alone a requester set by a newer activity.
     */
    private var micRequester: Any? = null

    /**
     * These launchers are registered as property initializers because registerForActivityResult
     * must run before the activity is started.
     */
    private val signerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> SignerIntents.deliver(result.resultCode, result.data) }

    /**
     * The result is ignored; the stored notif_asked flag is what stops the prompt from showing
     * again.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * On a grant, the pending purpose is read and cleared before recording starts, so it is used
     * once. A denial leaves it unchanged.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) return@registerForActivityResult
        val purpose = LaunchController.pendingAfterPermission
        LaunchController.pendingAfterPermission = null
        if (purpose != null) VoiceActions.startRecording(purpose)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SignerIntents.launcher = signerLauncher
        MicGate.requester = { requestMicPermission() }
        micRequester = MicGate.requester
        val app = application as SessionsApp
        app.activity = WeakReference(this)
        // A recreated activity does not replay its launch intent.
        if (savedInstanceState == null) pendingShortcut = intent
        // Collection runs only while the activity is started, and restarts on each return, so
        // VoiceUi always sees the current recorder value.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                Recorder.active.collect { VoiceUi.recordingSeen(it) }
            }
        }
        val check = biometricCheck(app)
        BiometricGate.attach(this, check)
        // Asks for the notification permission once, and not on a shortcut launch.
        val push = app.prefs("push")
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The flag is saved before
        // the prompt opens, so a dismissed prompt is not shown again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            intent?.getStringExtra("seq1_action") == null &&
            push.p.getString("notif_asked", null) == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            push.putString("notif_asked", "1")
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            Seq1Theme {
                BootSplashHost {
                    AdaptiveScale {
                        // Both flows are collected with the lifecycle, so any auth or lock change
                        // recomposes and switches the screen shown.
                        val authState by app.auth.collectAsStateWithLifecycle()
                        val locked by BiometricGate.locked.collectAsStateWithLifecycle()
                        // A signed-out install shows the sign-in screen before any lock.
                        if (authState == AuthState.SignedOut) {
                            SignedOutScreen(app)
                        } else if (locked) {
                            BiometricGate.LockScreen(this@MainActivity, true)
                        } else {
                            // testTagsAsResourceId exposes test tags in RootScreen's tree as
                            // resource ids for UI automation tools.
                            Box(
                                Modifier.semantics { testTagsAsResourceId = true },
                                contentAlignment = Alignment.TopStart,
                            ) { RootScreen(app) }
                        }
                    }
                }
            }
        }
    }

    // Records the ask, then shows the system mic prompt.
    private fun requestMicPermission() {
        micAskedBefore = true
        micRationaleBefore = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        micAskedAt = SystemClock.elapsedRealtime()
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Publishes whether a physical alphabetic keyboard is attached.
    private fun refreshKeyboard() {
        // The device must be non-virtual and alphabetic, and its sources must include every
        // SOURCE_KEYBOARD bit. This leaves out virtual input devices and devices that are only
        // numeric keypads.
        KeyboardPresence.present.value = InputDevice.getDeviceIds().any { id ->
            val device = InputDevice.getDevice(id)
            device != null && !device.isVirtual &&
                device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC &&
                device.sources and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Text entry is active when an EditText has focus or the IME accepts text.
        val focusedField = currentFocus is EditText ||
            getSystemService(InputMethodManager::class.java)?.isAcceptingText == true
        val key = keyOf(event.keyCode)
        // For other actions, only volume keys are consumed, so they never reach the default volume
        // handling.
        val consumed = when (event.action) {
            KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP -> handleKey(
                key, event.action == KeyEvent.ACTION_DOWN, event.repeatCount,
                event.isCtrlPressed, event.isAltPressed, event.isMetaPressed, focusedField,
            )
            else -> key == Key.VOLUME_DOWN || key == Key.VOLUME_UP
        }
        // Keys that are not consumed go to super, so views and Compose still receive them.
        return consumed || super.dispatchKeyEvent(event)
    }

    /**
     * Main-row and numpad keys map to the same Key. Unlisted codes become OTHER, which no shortcut
     * branch matches.
     */
    private fun keyOf(keyCode: Int): Key = when (keyCode) {
        KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> Key.ZERO
        KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> Key.ONE
        KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> Key.TWO
        KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> Key.THREE
        KeyEvent.KEYCODE_D -> Key.D
        KeyEvent.KEYCODE_X -> Key.X
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> Key.ENTER
        KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_NUMPAD_ADD -> Key.PLUS
        KeyEvent.KEYCODE_ESCAPE -> Key.ESCAPE
        KeyEvent.KEYCODE_VOLUME_UP -> Key.VOLUME_UP
        KeyEvent.KEYCODE_VOLUME_DOWN -> Key.VOLUME_DOWN
        KeyEvent.KEYCODE_K -> Key.K
        KeyEvent.KEYCODE_L -> Key.L
        KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> Key.MINUS
        KeyEvent.KEYCODE_EQUALS -> Key.EQUALS
        KeyEvent.KEYCODE_DPAD_UP -> Key.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> Key.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> Key.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> Key.RIGHT
        else -> Key.OTHER
    }

    // Returns true when the key is consumed as a shortcut.
    private fun handleKey(
        key: Key,
        down: Boolean,
        repeatCount: Int,
        ctrl: Boolean,
        alt: Boolean,
        meta: Boolean,
        focusedField: Boolean,
    ): Boolean {
        // While the help overlay is open it takes the keys; Escape or a plain K closes it.
        if (down && Shortcuts.helpVisible.value) {
            if (key == Key.ESCAPE) {
                Shortcuts.hideHelp()
                return true
            }
            // With the overlay open, any other key is consumed unless a text field has focus, so
            // typing in the overlay still works. A held K (repeatCount > 0) is consumed but does
            // not toggle the overlay.
            if (key != Key.K || ctrl || alt || meta || focusedField) return !focusedField
            if (repeatCount == 0) Shortcuts.hideHelp()
            return true
        }
        // Opening the overlay clears the old query. Auto-repeats of K are consumed without
        // reopening it.
        if (key == Key.K && down && !ctrl && !alt && !meta && !focusedField) {
            if (repeatCount == 0) {
                Shortcuts.helpQuery.value = ""
                Shortcuts.helpVisible.value = true
            }
            return true
        }
        // Ctrl+L calls press once per hold, because ctrlLHeld blocks repeats. The release fires on
        // L going up even if Ctrl was lifted first.
        if (key == Key.L) {
            if (down && ctrl && !alt && !meta) {
                if (repeatCount == 0 && !Shortcuts.ctrlLHeld) {
                    Shortcuts.ctrlLHeld = true
                    LaunchController.press()
                }
                return true
            }
            // An L key-up with no recorded hold falls through to the later checks.
            if (!down && Shortcuts.ctrlLHeld) {
                Shortcuts.ctrlLHeld = false
                LaunchController.release(true)
                return true
            }
        }
        if (key == Key.D) {
            // Unlike Ctrl+L, this does not check repeatCount; the dictateHeld flag alone keeps one
            // DictateHold(true) and one DictateHold(false) per hold.
            if (down && ctrl) {
                if (!Shortcuts.dictateHeld) {
                    Shortcuts.dictateHeld = true
                    Shortcuts.emit(Shortcut.DictateHold(true))
                }
                return true
            }
            if (!down && Shortcuts.dictateHeld) {
                Shortcuts.dictateHeld = false
                Shortcuts.emit(Shortcut.DictateHold(false))
                return true
            }
        }
        if (key == Key.VOLUME_DOWN) {
            // Both down and up events, with their repeat counts, go to Shortcuts.volumeDown. The
            // key is always consumed here.
            Shortcuts.volumeDown(down, repeatCount)
            return true
        }
        if (key == Key.VOLUME_UP) {
            // This mirrors Ctrl+L, using volUpHeld as its flag and release(false) in place of
            // release(true).
            if (down) {
                if (repeatCount == 0 && !Shortcuts.volUpHeld) {
                    Shortcuts.volUpHeld = true
                    LaunchController.press()
                }
            } else if (Shortcuts.volUpHeld) {
                Shortcuts.volUpHeld = false
                LaunchController.release(false)
            }
            return true
        }
        // All shortcuts below act only on the first key-down, never on key-up or auto-repeat.
        if (!down || repeatCount > 0) return false
        // Ctrl or Meta with plus or equals raises zoom by 0.1 (for example 1.0 becomes 1.1), minus
        // lowers it by 0.1, and zero resets it to 1.0.
        if (ctrl || meta) {
            when (key) {
                Key.PLUS, Key.EQUALS -> {
                    UiZoom.set(UiZoom.zoom.value + 0.1f)
                    return true
                }
                Key.MINUS -> {
                    UiZoom.set(UiZoom.zoom.value - 0.1f)
                    return true
                }
                Key.ZERO -> {
                    UiZoom.set(1.0f)
                    return true
                }
                else -> {}
            }
        }
        if (ctrl && !alt) {
            // The Key entries at positions 9 to 11 focus panes 1 to 3.
            when (key.ordinal) {
                9 -> {
                    Shortcuts.emit(Shortcut.FocusPane(1))
                    return true
                }
                10 -> {
                    Shortcuts.emit(Shortcut.FocusPane(2))
                    return true
                }
                11 -> {
                    Shortcuts.emit(Shortcut.FocusPane(3))
                    return true
                }
            }
        }
        // Outside text fields only, so Ctrl+X still cuts text inside them.
        if (ctrl && key == Key.X && !focusedField) {
            Shortcuts.emit(Shortcut.CloseSelected)
            return true
        }
        if (key == Key.ESCAPE) {
            // Escape cancels a launch or record recording before it collapses panes.
            val purpose = Recorder.active.value?.purpose
            if (purpose == Purpose.LAUNCH || purpose == Purpose.RECORD) {
                // RecordingService is asked to cancel only when LaunchController reports a
                // recording purpose. runCatching keeps a refused startService call from crashing
                // the key handler.
                if (LaunchController.recordingPurpose() != null) {
                    // Platform.install() must have run before Escape reaches this point.
                    val context = Platform.current ?: throw IllegalStateException("Platform.install() not called")
                    runCatching {
                        context.startService(Intent(context, RecordingService::class.java).setAction("cancel"))
                    }
                    VoiceActions.fabPhase.value = FabPhase.IDLE
                }
                // The hold flags are reset and Escape is consumed whether or not a cancel was
                // sent.
                LaunchController.held = false
                LaunchController.holdStartedRecording = false
                return true
            }
            if (Shortcuts.multiPaneActive) {
                Shortcuts.emit(Shortcut.CollapsePanes)
                return true
            }
        }
        // From here on, keys in a focused text field are left to the field.
        if (focusedField) return false
        if ((key == Key.UP || key == Key.DOWN) && ctrl && !alt) {
            // Ctrl+Up emits ExtendPanes(-1, false) and Ctrl+Down emits ExtendPanes(1, false).
            Shortcuts.emit(Shortcut.ExtendPanes(if (key == Key.UP) -1 else 1, false))
            return true
        }
        if (key == Key.ENTER) {
            // Only an unmodified Enter with the chat focused is taken; any other Enter passes
            // through.
            if (ctrl || alt || meta || !Shortcuts.chatFocused()) return false
            Shortcuts.emit(Shortcut.ChatReturn)
            return true
        }
        // Ctrl+Alt with an arrow key also reaches this point and acts as the plain arrow.
        when (key) {
            Key.UP -> Shortcuts.emit(Shortcut.Up)
            Key.DOWN -> Shortcuts.emit(Shortcut.Down)
            Key.LEFT -> Shortcuts.emit(Shortcut.PaneLeft)
            Key.RIGHT -> Shortcuts.emit(Shortcut.PaneRight)
            else -> return false
        }
        return true
    }

    override fun onDestroy() {
        val app = application as SessionsApp
        // Each hook is cleared only if it still points at this instance, so a replacement activity
        // created before this onDestroy (as on recreation) keeps its hooks.
        if (SignerIntents.launcher == signerLauncher) SignerIntents.launcher = null
        if (app.activity?.get() == this) app.activity = null
        if (MicGate.requester === micRequester) MicGate.requester = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled in the onResume that follows.
        pendingShortcut = intent
    }

    override fun onResume() {
        super.onResume()
        // Each recognised extra becomes an event and is then removed, and the data is cleared at
        // the end, so a reused intent is not acted on twice.
        val shortcutIntent = pendingShortcut ?: return
        pendingShortcut = null
        shortcutIntent.getStringExtra("seq1_action")?.let { Shortcuts.fromAction(it) }
        shortcutIntent.removeExtra("seq1_action")
        shortcutIntent.getStringExtra("seq1_session")?.let { Shortcuts.emit(Shortcut.OpenChat(it)) }
        shortcutIntent.removeExtra("seq1_session")
        shortcutIntent.data
            ?.takeIf { it.scheme == "seq1sessions" && it.host == "session" }
            ?.lastPathSegment
            ?.let { Shortcuts.emit(Shortcut.OpenChat(it)) }
        shortcutIntent.getStringExtra("seq1_gate")?.let { gate ->
            Shortcuts.emit(Shortcut.OpenGate(gate.ifBlank { null }, false))
        }
        shortcutIntent.removeExtra("seq1_gate")
        if (shortcutIntent.getBooleanExtra("seq1_notes", false)) Shortcuts.emit(Shortcut.OpenNotes)
        shortcutIntent.removeExtra("seq1_notes")
        if (shortcutIntent.getBooleanExtra("seq1_rescue", false)) Shortcuts.emit(Shortcut.OpenRescue)
        shortcutIntent.removeExtra("seq1_rescue")
        shortcutIntent.data?.toString()?.let { link ->
            (GateLinks.parse(link) ?: DrLinks.parse(link))?.let { Shortcuts.emit(it) }
        }
        shortcutIntent.data = null
    }

    override fun onStart() {
        super.onStart()
        // A listener is registered only while the activity is started. The rescan catches devices
        // that changed while it was stopped.
        getSystemService(InputManager::class.java)?.registerInputDeviceListener(inputListener, null)
        refreshKeyboard()
    }

    override fun onStop() {
        getSystemService(InputManager::class.java)?.unregisterInputDeviceListener(inputListener)
        super.onStop()
    }
}
