package net.midevio.sessions.app.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.midevio.kit.android.BiometricGate
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.freshAppState
import net.midevio.stubs.AmberStub
import net.midevio.stubs.PeopleSeed
import net.midevio.stubs.StubPrincipalChat
import net.midevio.stubs.StubServer
import net.midevio.stubs.people
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** People and view-as: the owner's menu, against the stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PeopleTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private val drive by lazy { AppDriver(compose, app) }
    private lateinit var server: StubServer
    private val ana = PeopleSeed.ANA.pubkey

    @Before
    fun setUp() {
        // The screen flags and the view are app-wide: each test starts on the list, as the owner.
        freshAppState()
        server = StubServer.start()
        AmberStub.install(app)
        BiometricGate.locked.value = false
        drive.enrolled(false)
        drive.startSignedIn(server)
    }

    @After
    fun tearDown() {
        ViewAs.ended = null
        runCatching { server.shutdown() }
    }

    /** Clicks [tag] once it shows and takes clicks (a button stays disabled while its screen loads). */
    private fun click(tag: String) {
        drive.waitFor(hasTestTag(tag) and isEnabled())
        compose.onNodeWithTag(tag).performClick()
    }

    /** Opens Ana's sheet from the header menu's people list. */
    private fun openAna(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        drive.waitFor(hasText("Release notes"))
        click("header-menu-button")
        click("menu-principals")
        drive.waitFor(hasText("Ben Okafor"))
        click("person-$ana")
        drive.waitFor(hasTestTag("people-sheet"))
        block()
    }

    @Test
    fun peopleListedAndAGrantPausedAndResumed() = openAna {
        val grant = { server.people().principal(ana)!!.grants.single().status }
        click("people-pause")
        // The sheet follows the server: paused, so the resume row replaces the pause row.
        drive.waitFor(hasTestTag("people-resume"))
        assertEquals("dormant", grant())
        click("people-resume")
        drive.waitFor(hasTestTag("people-pause"))
        assertEquals("live", grant())
        click("people-sheet-back")
        click("people-history")
        drive.waitFor(hasText("switched on", substring = true))
    }

    @Test
    fun viewAsShowsThePrincipalsAppAndThePillEndsIt() = openAna {
        server.people().principal(ana)!!.apply { chats["chat-seed"] = StubPrincipalChat("chat-seed", null); chatOrder.add("chat-seed") }
        click("people-view-as-open")
        // Ana's own app, through the view's token: her chats, with the pill over them.
        drive.waitFor(hasTestTag("view-as-pill"))
        drive.waitFor(hasTestTag("principal-new-chat"))
        // The view reads only: a chat's close is not offered.
        drive.waitFor(hasTestTag("chat-close-chat-seed"))
        compose.onNodeWithTag("chat-close-chat-seed").assertIsNotEnabled()
        val view = server.people().views.values.single()
        assertEquals(ana, view.principal.pubkey)
        click("view-as-pill")
        click("view-as-back")
        drive.until("the view's end") { ViewAs.state.value == null && view.ended }
        drive.gone(hasTestTag("view-as-pill"))
    }
}
