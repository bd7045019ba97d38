package net.midevio.sessions.app.voice

import android.Manifest
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import net.midevio.kit.android.BiometricGate
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.freshAppState
import net.midevio.sessions.app.ui.ScreenNav
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.transcribe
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The voice launch and dictation and the recordings, through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class VoiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private val drive by lazy { AppDriver(compose, app) }
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        AmberStub.install(app)
        ToneMicrophone.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        BiometricGate.locked.value = false
        drive.enrolled(false)
        // What other classes may leave in the app's objects: the owner's list must show.
        freshAppState()
        resetVoice()
        Recordings.refresh()
    }

    @After
    fun tearDown() {
        drive.endService()
        // The app's own timers outlive the test (RECORD's DONE turns IDLE 1.2 s later, a failed launch's
        // ERROR 3 s later, the 40 s WORKING watch) and would reset the next test's button mid-recording;
        // they end here, as they do when the app's process ends.
        runBlocking { withTimeoutOrNull(5_000) { app.appScope.coroutineContext.job.children.forEach { it.cancelAndJoin() } } }
        resetVoice()
        runCatching { server.shutdown() }
    }

    private fun resetVoice() {
        VoiceActions.fabPhase.value = FabPhase.IDLE
        VoiceActions.dictation.value = null
        VoiceActions.transcribing.value = emptySet()
        VoiceActions.showToast(null)
        LaunchController.recordMode.value = false
        LaunchController.disabled.value = false
        LaunchController.armJob?.cancel()
        LaunchController.held = false
        LaunchController.holdStartedRecording = false
        LaunchController.pendingAfterPermission = null
        PrincipalVoice.armed.set(null)
    }

    private fun idleMain(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits through the app's driver (it runs the main looper), running the service meanwhile. */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) =
        drive.until(what, timeoutMs) { drive.pumpService(); cond() }

    /**
     * Holds the button labelled [idle] past its arm delay, records [ms] of audio, then taps it to
     * stop. Returns the recording's start and the wall time it ran (the audio is at most that).
     */
    private fun holdToRecord(ms: Long, idle: String = "Tap to launch a default session — hold to dictate"): Pair<Long, Long> {
        drive.waitFor(hasContentDescription(idle))
        compose.onNodeWithContentDescription(idle).performTouchInput { down(center) }
        idleMain(400)
        waitFor("the recording") { Recorder.active.value != null }
        val started = Recorder.active.value!!.startedAt
        drive.waitFor(hasContentDescription("Recording", substring = true))
        compose.onNodeWithContentDescription("Recording", substring = true).performTouchInput { up() }
        Thread.sleep(ms)
        compose.onNodeWithContentDescription("Recording", substring = true).performTouchInput { down(center); up() }
        waitFor("the recording to stop") { Recorder.active.value == null }
        return started to System.currentTimeMillis() - started
    }

    private val voice get() = server.state.store("voice") { VoiceData() }

    @Test
    fun holdingTheLaunchButtonRecordsSealsUploadsAndLaunchesASession() {
        drive.startSignedIn(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            val (_, elapsed) = holdToRecord(2_500)
            waitFor("the launched session") { server.state.session("voice1") != null }
            val label = server.state.session("voice1")!!.label!!
            // The transcript the stub heard: the tone, and the length the microphone gave.
            val secs = Regex("a 440 Hz tone for (\\d+\\.\\d) seconds").matchEntire(label)?.groupValues?.get(1)?.toDouble()
            assertTrue("$label in $elapsed ms", secs != null && secs >= 2.2 && secs * 1000 <= elapsed + 50)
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
    fun aTapOnTheLaunchButtonStartsADefaultSession() {
        drive.startSignedIn(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            val idle = "Tap to launch a default session — hold to dictate"
            drive.waitFor(hasContentDescription(idle))
            compose.onNodeWithContentDescription(idle).performClick()
            // The next claudeN, on the default model, shown by the state feed.
            waitFor("the spawned session") { server.state.session("claude3") != null }
            assertEquals("sonnet", server.state.session("claude3")!!.model)
            drive.waitFor(hasTestTag("session-claude3"))
            assertEquals(null, VoiceActions.toast.value)
        }
    }

    @Test
    fun silenceGivesNothingHeard() {
        ToneMicrophone.install(ToneMicrophone(amplitude = 0))
        drive.startSignedIn(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            holdToRecord(2_500)
            waitFor("the toast") { VoiceActions.toast.value != null }
            assertEquals("Nothing heard, try again", VoiceActions.toast.value)
            assertTrue(server.state.sessions.none { it.name.startsWith("voice") })
            assertTrue(Outbox.pending().isEmpty())
        }
    }

    @Test
    fun ctrlDDictationLandsAsAMessageInTheSession() {
        drive.startSignedIn(server)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val target = server.state.focus!!
            // The list shows the server's sessions with its focus selected.
            drive.waitFor(hasText("Sessions list refactor"))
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
    fun aTranscriptionThatGetsNoAnswerEndsAtItsTimeout() {
        // A server that takes the upload and never answers; the client's own read timeout is 10 s.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val api = SessionsApi("http://${silent.inetAddress.hostAddress}:${silent.localPort}", app.http) { "tok" }
            val started = System.currentTimeMillis()
            val failed = runCatching { runBlocking { api.transcribe(ByteArray(600), "audio/wav", 500) } }
            val elapsed = System.currentTimeMillis() - started
            assertTrue(failed.isFailure)
            assertTrue("ended after $elapsed ms", elapsed < 5_000)
        }
    }

    @Test
    fun aRecordingIsSavedWithItsStartAndDurationListedPlayedAndDeleted() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(2_500, 0) }
        drive.startSignedIn(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            // With Recordings open (the menu, or the record shortcut) the launch button records.
            ScreenNav.recordings.value = true
            val before = System.currentTimeMillis()
            val (started, elapsed) = holdToRecord(2_500, idle = "Hold to record")
            waitFor("the saved recording") { Recordings.items.value.isNotEmpty() }
            val rec = Recordings.items.value.single()
            // Saved with its start, and the length of what the microphone gave (2 bytes a sample at 16 kHz).
            assertEquals(started, rec.createdAt)
            assertTrue(rec.createdAt >= before)
            assertTrue("${rec.durationMs} ms of $elapsed", rec.durationMs in (elapsed - 800)..elapsed)
            assertEquals(44 + rec.durationMs * 32, rec.file.length())

            drive.waitFor(hasText("1 saved"))
            compose.onNodeWithText("PLAY").performClick()
            drive.waitFor(hasText("PAUSE"))
            compose.onNodeWithText("PAUSE").performClick()
            compose.onNodeWithText("DELETE").performClick()
            drive.waitFor(hasText("CONFIRM"))
            compose.onNodeWithText("CONFIRM").performClick()
            drive.until("the deletion") { Recordings.items.value.isEmpty() }
            assertFalse(rec.file.exists())
            // Closed, the button launches again.
            compose.onNodeWithContentDescription("Close recordings").performClick()
            drive.waitFor(hasContentDescription("Tap to launch a default session — hold to dictate"))
        }
    }
}
