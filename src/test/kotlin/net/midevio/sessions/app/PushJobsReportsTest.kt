package net.midevio.sessions.app

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.android.BiometricGate
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.ui.ScreenNav
import net.midevio.stubs.AmberStub
import net.midevio.stubs.JobsData
import net.midevio.stubs.PushData
import net.midevio.stubs.StubServer
import net.midevio.stubs.str
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * Push, durable jobs and client reports from the app's start against the stub
 * server: a delivered push, a job across a restart of its service, a crash sent at the next start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PushJobsReportsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private val drive by lazy { AppDriver(compose, app) }
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        AmberStub.install(app)
        BiometricGate.locked.value = false
        drive.enrolled(false)
        freshAppState()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Waits on the app's background threads (and runs the main looper meanwhile). */
    private fun eventually(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aGatePushShowsANotificationWhoseTapOpensThatGate() {
        drive.startSignedIn(server)
        // The app was in use before: the list came and a session is selected.
        ActivityScenario.launch(MainActivity::class.java).use { drive.waitFor(hasText("Release notes")) }
        val gate = "0f3c2a1e-77aa-4b2e-9d10-5b6a7c8d9e01"
        val push = RemoteMessage.Builder("sessions@fcm.googleapis.com")
            .setData(mapOf("type" to "gate", "title" to "Deploy to production?", "body" to "claude1 waits", "gate" to gate, "urgent" to "1"))
            .build()
        // setupService creates the service, and the message goes straight to onMessageReceived
        // without any Firebase delivery.
        Robolectric.setupService(PushService::class.java).onMessageReceived(push)

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is looked up by the tag "gate:" plus the gate id and by id 2; null
        // means the push was not shown under that tag and id.
        val shown = nm.getNotification("gate:$gate", 2)
        assertNotNull("the gate's notification", shown)
        assertEquals("gates", shown.channelId)
        assertEquals("Deploy to production?", shown.extras.getCharSequence("android.title").toString())

        // The tap opens MainActivity with the gate, and the owner screen shows that gate.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        ActivityScenario.launch<MainActivity>(tap).use {
            // setUp closed the gates screen through freshAppState, so finding it open with this
            // focus shows the tap's intent opened it.
            drive.until("the gate opened") { ScreenNav.gates.value && ScreenNav.gateFocus.value == gate }
        }
    }

    @Test
    fun theTokenRegistersOnceSignedIn() {
        val service = Robolectric.setupService(PushService::class.java)
        // Returns the stub's "push" store, with an empty PushData as the value when none exists
        // yet.
        val push = server.state.store("push") { PushData() }
        // Signed out, a fresh token is not sent.
        service.onNewToken("fcm-token-signed-out")
        // A send that must not happen cannot be awaited, so a fixed pause gives any send time to
        // land before the check.
        Thread.sleep(300)
        assertTrue(push.all.isEmpty())

        drive.startSignedIn(server)
        // The same service instance is reused; the difference now is that the app holds a
        // signed-in identity.
        service.onNewToken("fcm-token-1")
        eventually("the registration") { push.byPubkey[AmberStub.pubkey] != null }
        val entry = push.byPubkey.getValue(AmberStub.pubkey)
        assertEquals("fcm-token-1", entry.str("token"))
        assertEquals("android", entry.str("platform"))
    }

    @Test
    fun aDurableJobSurvivesARestartOfItsServiceAndReportsItsEnd() {
        drive.startSignedIn(server)
        val jobs = DurableJobs.of(app)
        // release holds the job's block at await, so the job is known to be running while its
        // service is restarted.
        val release = CompletableDeferred<Unit>()
        val job = jobs.start("sync", "Syncing the box", "box-1") { handle ->
            handle.progress(0.5f, "Half way")
            release.await()
            "All synced"
        }!!

        // The running job started the service in the foreground.
        val intent = shadowOf(app).nextStartedService
        assertEquals(DurableJobService::class.java.name, intent.component!!.className)
        val first = Robolectric.buildService(DurableJobService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(first.get()).isForegroundStopped.not())
        // The system stops the service and starts it again: the job goes on.
        first.destroy()
        val again = Robolectric.buildService(DurableJobService::class.java, intent).create().startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(jobs.get(job.id)!!.running)
        // The new instance must be in the foreground again, with notification id 4712.
        assertEquals(4712, shadowOf(again.get()).lastForegroundNotificationId)

        release.complete(Unit)
        val reports = server.state.store("jobs") { JobsData() }
        // Completing release lets the block return "All synced". The server's jobs store must then
        // hold status done and that line under the job's id.
        eventually("the job's end on the server") { reports.latest[job.id]?.str("status") == "done" }
        assertEquals("All synced", reports.latest.getValue(job.id).str("line"))
        // Nothing holds the service any more: it stops itself.
        eventually("the service's stop") { shadowOf(again.get()).isStoppedBySelf }
    }

    @Test
    fun anUncaughtExceptionIsSavedAndSentAtTheNextStart() {
        drive.startSignedIn(server)
        // The thread sets no handler of its own, so its exception goes to the default
        // uncaught-exception handler.
        val crash = Thread { throw IllegalStateException("boom in the worker") }
        crash.start()
        // join returns only after the thread ends, and the uncaught handler runs on that thread
        // before it ends, so the report file exists by now.
        crash.join()
        val saved = File(app.filesDir, "client-reports")
        assertTrue(saved.listFiles()!!.isNotEmpty())

        // A second onCreate is the next start, which must send the saved crash to the server.
        app.onCreate()
        val received = server.state.store("client-reports") { CopyOnWriteArrayList<JsonObject>() }
        eventually("the crash report") {
            received.any { it.str("kind") == "crash" && it.str("message")!!.contains("boom in the worker") }
        }
        // The saved file must be removed once its report has been sent.
        eventually("the sent report's file gone") { saved.listFiles().isNullOrEmpty() }
    }
}
