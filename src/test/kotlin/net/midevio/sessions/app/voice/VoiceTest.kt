package net.midevio.sessions.app.voice

import android.Manifest
import android.content.Intent
import android.hardware.biometrics.BiometricManager.Authenticators
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.android.SignerIntents
import net.midevio.kit.ui.AuthState
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.ui.ScreenNav
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer
import net.midevio.stubs.ToneMicrophone
import net.midevio.stubs.VoiceData
import net.midevio.stubs.chat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** J13's voice launch and dictation and J14's recordings, through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VoiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private lateinit var server: StubServer
    private var service: ServiceController<RecordingService>? = null
    private var startId = 0

    @Before
    fun setUp() {
        server = StubServer.start()
        AmberStub.install(app)
        ToneMicrophone.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        BiometricGate.locked.value = false
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        VoiceActions.fabPhase.value = FabPhase.IDLE
        LaunchController.recordMode.value = false
        ScreenNav.recordings.value = false
        Recordings.refresh()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Runs the RecordingService for every start the app asked for (Robolectric starts none). */
    private fun pumpService() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            val s = service ?: Robolectric.buildService(RecordingService::class.java).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun idleMain(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            pumpService()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun signIn(scenario: ActivityScenario<MainActivity>) {
        compose.onNodeWithText("Sign in with Amber").performClick()
        waitFor("the request to Amber") { SignerIntents.launcher != null && BiometricGate.suppressed }
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.onActivity { AmberStub.answer(it) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the sign-in") { app.auth.value is AuthState.SignedIn }
    }

    /** Holds the launch button past its arm delay, records [ms] of audio, then taps it to stop. */
    private fun holdToRecord(ms: Long) {
        val idle = "Tap to launch a default session — hold to dictate"
        waitFor("the launch button") { compose.onAllNodesWithContentDescription(idle).fetchSemanticsNodes().isNotEmpty() }
        val fab = compose.onNodeWithContentDescription(idle)
        fab.performTouchInput { down(center) }
        idleMain(400)
        waitFor("the recording") { Recorder.active.value != null }
        compose.onNodeWithContentDescription("Recording", substring = true).performTouchInput { up() }
        Thread.sleep(ms)
        compose.onNodeWithContentDescription("Recording", substring = true).performTouchInput { down(center); up() }
        waitFor("the recording to stop") { Recorder.active.value == null }
    }

    private val voice get() = server.state.store("voice") { VoiceData() }

    @Test
    fun holdingTheLaunchButtonRecordsSealsUploadsAndLaunchesASession() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signIn(scenario)
            holdToRecord(2_500)
            waitFor("the launched session") { server.state.session("voice1") != null }
            val session = server.state.session("voice1")!!
            assertTrue(session.label!!, session.label!!.matches(Regex("a 440 Hz tone for 2\\.[4-9] seconds")))
            // The upload was sealed: what the server holds is not the WAV the phone recorded.
            assertFalse(voice.objects.values.single().copyOfRange(0, 4).contentEquals("RIFF".toByteArray()))
            // DONE for two seconds, then the button is idle again.
            waitFor("the button to settle") { VoiceActions.fabPhase.value == FabPhase.IDLE }
            // Launched, the recording was no longer needed, and the outbox is empty.
            assertTrue(Outbox.pending().isEmpty())
            assertTrue(Recordings.items.value.isEmpty())
        }
    }

    @Test
    fun silenceGivesNothingHeard() {
        ToneMicrophone.install(ToneMicrophone(amplitude = 0))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signIn(scenario)
            holdToRecord(2_500)
            waitFor("the toast") { VoiceActions.toast.value != null }
            assertEquals("Nothing heard, try again", VoiceActions.toast.value)
            assertTrue(server.state.sessions.none { it.name.startsWith("voice") })
            assertTrue(Outbox.pending().isEmpty())
        }
    }

    @Test
    fun ctrlDDictationLandsAsAMessageInTheSession() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signIn(scenario)
            val target = server.state.focus!!
            // The list shows the server's sessions with its focus selected.
            waitFor("the session list") { compose.onAllNodesWithText("Sessions list refactor").fetchSemanticsNodes().isNotEmpty() }
            fun key(action: Int) = scenario.onActivity {
                it.dispatchKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_D, 0, KeyEvent.META_CTRL_ON))
            }
            var tries = 0
            while (Recorder.active.value?.purpose != Purpose.DICTATE) {
                check(++tries <= 10) { "Ctrl+D started no dictation" }
                key(KeyEvent.ACTION_DOWN)
                runCatching { waitFor("the dictation", 1_500) { Recorder.active.value?.purpose == Purpose.DICTATE } }
                if (Recorder.active.value == null) key(KeyEvent.ACTION_UP)
            }
            assertEquals(target, Recorder.active.value!!.target)
            Thread.sleep(2_500)
            scenario.onActivity {
                it.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D, 0, KeyEvent.META_CTRL_ON))
            }
            waitFor("the transcript") { voice.transcripts.isNotEmpty() }
            val said = voice.transcripts.single()
            waitFor("the message in $target") { server.state.chat(target).messages.any { it.text == said } }
        }
    }

    @Test
    fun aRecordingIsSavedWithItsStartAndDurationListedPlayedAndDeleted() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(2_500, 0) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signIn(scenario)
            LaunchController.recordMode.value = true
            val before = System.currentTimeMillis()
            compose.onNodeWithContentDescription("Hold to record").performTouchInput { down(center) }
            idleMain(400)
            waitFor("the recording") { Recorder.active.value?.purpose == Purpose.RECORD }
            val started = Recorder.active.value!!.startedAt
            compose.onNodeWithContentDescription("Recording — tap to stop").performTouchInput { up() }
            Thread.sleep(2_500)
            compose.onNodeWithContentDescription("Recording — tap to stop").performTouchInput { down(center); up() }
            waitFor("the recording to stop") { Recorder.active.value == null }
            val elapsed = System.currentTimeMillis() - started
            waitFor("the saved recording") { Recordings.items.value.isNotEmpty() }
            val rec = Recordings.items.value.single()
            // Saved with its start, and the length of what the microphone gave (2 bytes a sample at 16 kHz).
            assertEquals(started, rec.createdAt)
            assertTrue(rec.createdAt >= before)
            assertTrue("${rec.durationMs} ms of $elapsed", rec.durationMs in (elapsed - 800)..elapsed)
            assertEquals(44 + rec.durationMs * 32, rec.file.length())

            ScreenNav.recordings.value = true
            compose.waitUntil(10_000) { compose.onAllNodesWithText("1 saved").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("PLAY").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("PAUSE").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("PAUSE").performClick()
            compose.onNodeWithText("DELETE").performClick()
            compose.onNodeWithText("CONFIRM").performClick()
            compose.waitUntil(5_000) { Recordings.items.value.isEmpty() }
            assertFalse(rec.file.exists())
        }
    }
}
