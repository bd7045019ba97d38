package net.midevio.sessions.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.android.SignerIntents
import net.midevio.kit.core.SessionToken
import net.midevio.sessions.app.ui.PrincipalSession
import net.midevio.sessions.app.ui.ScreenNav
import net.midevio.sessions.app.ui.ViewAs
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.RecordingService
import net.midevio.stubs.AmberStub
import net.midevio.stubs.Grant
import net.midevio.stubs.SESSION_TOKEN_S
import net.midevio.stubs.StubServer
import net.midevio.stubs.newToken
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Drives the real app the way its user and the system do: Amber's answer, a later start, pictures. */
class AppDriver(private val compose: ComposeTestRule, private val app: SessionsApp) {

    /**
     * Waits for [cond] while the main looper runs what the app posted to it (Dispatchers.Main,
     * the activity's callbacks) and the app's own threads go on.
     */
    fun until(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
            if (cond()) return
            check(System.currentTimeMillis() < end) {
                "timed out waiting for $what; the screen:\n" + runCatching { compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE) }.getOrDefault("")
            }
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of real time pass the way [until] waits, so work the app started meanwhile lands. */
    fun settle(what: String, ms: Long = 1_500) {
        val end = System.currentTimeMillis() + ms
        until(what) { System.currentTimeMillis() > end }
    }

    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) = until("$matcher", timeoutMs) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    fun gone(matcher: SemanticsMatcher) = until("$matcher gone") {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()
    }

    /** The top edge of the first node [matcher] finds, in pixels of the window. */
    fun top(matcher: SemanticsMatcher): Float = compose.onAllNodes(matcher).fetchSemanticsNodes().first().boundsInWindow.top

    /** Amber answers the request the app just sent it; its activity covers the app meanwhile. */
    fun answerAmber(scenario: ActivityScenario<MainActivity>) {
        until("the app's request to Amber") { SignerIntents.launcher != null && BiometricGate.suppressed }
        scenario.moveToState(Lifecycle.State.CREATED)
        var answered = false
        scenario.onActivity { answered = AmberStub.answer(it) }
        assertTrue("the app asked Amber", answered)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /** Whether the device can confirm its user (biometrics or its screen lock): the app's lock. */
    fun enrolled(yes: Boolean) {
        val bm = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        bm.setCanAuthenticate(yes)
        bm.setAuthenticatorType(if (yes) Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL else 0)
    }

    /**
     * The next start of the app's process, signed in with Amber's key: the stored identity and a
     * session token the server issued, then the app's own start (SessionsApp.onCreate) over them.
     */
    fun startSignedIn(server: StubServer) {
        val token = newToken()
        val expiresAt = System.currentTimeMillis() / 1000 + SESSION_TOKEN_S
        server.state.tokens[token] = Grant(AmberStub.pubkey, expiresAt)
        app.store.delegate.edit()
            .putString("pubkey", AmberStub.pubkey)
            .putString("signer_package", AmberStub.PACKAGE)
            .commit()
        app.store.token = SessionToken(token, expiresAt)
        app.onCreate()
    }

    private var service: ServiceController<RecordingService>? = null
    private var startId = 0

    /** Runs the RecordingService for every start the app asked for (Robolectric starts none). */
    fun pumpService() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            val s = service ?: Robolectric.buildService(RecordingService::class.java).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Drops a recording a failed test left running, and ends the service, so the next test starts idle. */
    fun endService() {
        if (Recorder.active.value != null) service?.withIntent(Intent(app, RecordingService::class.java).setAction("cancel"))?.startCommand(0, ++startId)
        service?.destroy()
        service = null
    }

    /** Draws the activity's window into target/screens/[name].png, once the boot splash has gone. */
    fun screenshot(scenario: ActivityScenario<MainActivity>, name: String) {
        gone(hasTestTag("boot-splash"))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val dir = File("target/screens").apply { mkdirs() }
            File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

/**
 * The app-wide state a new process starts with: every screen ScreenNav opens closed, no gate or
 * sign request in focus, no view-as and no principal. These objects outlive a test within its
 * class, while each start of the real app is a new process: a test's start calls this first.
 */
fun freshAppState() {
    listOf(
        ScreenNav.recordings, ScreenNav.account, ScreenNav.queues, ScreenNav.gates, ScreenNav.notes,
        ScreenNav.recover, ScreenNav.rescue, ScreenNav.cosign, ScreenNav.people,
    ).forEach { it.value = false }
    ScreenNav.gateFocus.value = null
    ScreenNav.signFocus.value = null
    ViewAs.state.value = null
    PrincipalSession.state.value = null
}
