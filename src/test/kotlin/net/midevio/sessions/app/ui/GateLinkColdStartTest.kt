package net.midevio.sessions.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.midevio.kit.android.BiometricGate
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.freshAppState
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A gate link that starts the app (a gate push tapped with the app closed): the model's first
 * selection of a session, which comes after the link, must not close the gate again.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GateLinkColdStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private lateinit var server: StubServer
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        // Screen flags are app-wide; the app starts with every screen closed.
        freshAppState()
        server = StubServer.start()
        AmberStub.install(app)
    }

    @After
    fun tearDown() {
        runCatching { scenario?.close() }
        runCatching { server.shutdown() }
    }

    @Test
    fun aGateLinkThatStartsTheAppKeepsItsGateOpen() {
        val driver = AppDriver(compose, app)
        driver.startSignedIn(server)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("seq1sessions://gates/9a7e1c2d-0002"), app, MainActivity::class.java)
        scenario = ActivityScenario.launch(link)
        BiometricGate.locked.value = false
        driver.waitFor(hasText("Backups finished with warnings"))
        var model: SessionsViewModel? = null
        scenario!!.onActivity { model = ViewModelProvider(it)[SessionsViewModel::class.java] }
        // The model selects a session by itself once the first state frame is in; the gate stays.
        driver.until("the model's first selection") { model!!.selected.value != null }
        driver.waitFor(hasText("Backups finished with warnings"))
        assertTrue(ScreenNav.gates.value)
        assertEquals("9a7e1c2d-0002", ScreenNav.gateFocus.value)
    }
}
