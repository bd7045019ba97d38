package net.midevio.sessions.app.ui

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.android.BiometricGate
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.freshAppState
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer
import net.midevio.stubs.injected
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

/**
 * The owner's screen through the real MainActivity against the stub server: the session actions
 * of the cards, the keys and links, and the header menu, filter and settings.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OwnerScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        AmberStub.install(app)
        resetScreens()
        signIn()
    }

    @After
    fun tearDown() {
        runCatching { server.shutdown() }
        // What these tests open or set stays in app-wide state: close it for the next class.
        resetScreens()
    }

    /** Screen flags are app-wide; each test starts, and leaves, with every screen closed. */
    private fun resetScreens() {
        freshAppState()
        UiZoom.set(1.0f)
        HeaderMenu.hide()
        Shortcuts.hideHelp()
        Shortcuts.helpQuery.value = ""
        HeaderMenu.systemOpen.value = false
    }

    /** The app's next start, signed in with Amber's key (see AppDriver), over the running activity. */
    private fun signIn() {
        AppDriver(compose, app).startSignedIn(server)
        BiometricGate.locked.value = false
        waitFor(hasText("Release notes"))
    }

    private val model: SessionsViewModel
        get() = ViewModelProvider(compose.activity)[SessionsViewModel::class.java]

    /** Waits run the main looper (AppDriver), where the app's coroutines and callbacks run. */
    private val driver get() = AppDriver(compose, app)

    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher): SemanticsNodeInteraction {
        driver.waitFor(matcher)
        return compose.onNode(matcher)
    }

    private fun gone(matcher: androidx.compose.ui.test.SemanticsMatcher) = driver.gone(matcher)

    /** The close cell of [session]'s card, by the label it shows now. */
    private fun closeCell(session: String, label: String) =
        waitFor(hasContentDescription(label) and hasAnyAncestor(hasTestTag("session-$session")))

    /** Taps [session]'s card (its own click, not the title's rename or a cell's). */
    private fun tapCard(session: String) {
        waitFor(hasClickAction() and hasParent(hasTestTag("session-$session")))
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Presses and releases [code] on the activity, as a hardware keyboard does. */
    private fun key(code: Int, ctrl: Boolean = false) {
        val meta = if (ctrl) KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON else 0
        compose.runOnUiThread {
            compose.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
            compose.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta))
        }
        compose.waitForIdle()
    }

    /** Hands [intent] to the running activity as the system does for a singleTop launch. */
    private fun deliver(intent: Intent) {
        val scenario = compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.onActivity { a ->
            android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(a, intent)
        }
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    private fun link(uri: String) = deliver(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    @Test
    fun aDoubleTapClosesTheSessionAndAnotherKillsIt() {
        closeCell("claude2", "CLOSE").performClick()
        closeCell("claude2", "SURE?").performClick()
        // The second tap asks the session to close itself down.
        driver.until("the close-down request") {
            server.state.session("claude2")!!.injected().any { it.contains("close-down procedure") }
        }
        closeCell("claude2", "CLOSING").performClick()
        closeCell("claude2", "KILL?").performClick()
        driver.until("server.state.session(\"claude2\") == null") { server.state.session("claude2") == null }
        gone(hasText("Release notes"))
    }

    @Test
    @OptIn(ExperimentalTestApi::class)
    fun aTitleRenamesOnDoneAndEscapeLeavesItAsItWas() {
        val field = hasSetTextAction() and hasAnyAncestor(hasTestTag("session-claude2"))
        waitFor(hasText("Release notes") and hasClickAction()).performClick()
        waitFor(field).performTextReplacement("Dropped name")
        compose.onNode(field).performKeyInput { pressKey(Key.Escape) }
        gone(field)
        // Escape sends nothing: a while later the stub still holds the old label.
        driver.settle("time for a rename to land")
        assertEquals("Release notes", server.state.session("claude2")!!.label)
        waitFor(hasText("Release notes") and hasClickAction()).performClick()
        waitFor(field).performTextReplacement("Kept name")
        compose.onNode(field).performImeAction()
        driver.until("the new label on the stub") { server.state.session("claude2")!!.label == "Kept name" }
        waitFor(hasText("Kept name"))
    }

    /** The system's Back, as the activity's dispatcher hands it on; then the 300 ms slide out. */
    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.mainClock.advanceTimeBy(500)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun onAPhoneCardCellsOpenChatAndTerminalAndBackReturnsToTheList() {
        // The CHAT cell's own icon, inside the card's merged node.
        val chat = { compose.onNode(hasContentDescription("Open chat") and hasAnyAncestor(hasTestTag("session-claude1")), useUnmergedTree = true) }
        // A tap on CHAT opens the chat over the list; Back returns to the list.
        waitFor(hasTestTag("session-claude1"))
        chat().performClick()
        driver.until("the chat") { model.overlay.value && model.selected.value == "claude1" && model.showsChat("claude1") }
        back()
        driver.until("the list") { !model.overlay.value }
        // A 500 ms hold on CHAT opens the terminal instead; Back leaves it too.
        chat().performTouchInput { down(center) }
        driver.until("the terminal") { model.overlay.value && !model.showsChat("claude1") }
        compose.onRoot().performTouchInput { up() }
        back()
        driver.until("the list") { !model.overlay.value }
        // Recordings from the menu; Back closes them.
        compose.onNodeWithTag("header-menu-button").performClick()
        compose.onNodeWithTag("menu-recordings").performClick()
        driver.until("recordings") { ScreenNav.recordings.value }
        back()
        driver.until("recordings closed") { !ScreenNav.recordings.value }
        assertFalse(compose.activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w1600dp-h1000dp")
    fun threePanesOpenAndCtrlUpDownStepsThem() {
        tapCard("claude1")
        driver.until("model.selected.value == \"claude1\"") { model.selected.value == "claude1" }
        key(KeyEvent.KEYCODE_DPAD_DOWN, ctrl = true)
        key(KeyEvent.KEYCODE_DPAD_DOWN, ctrl = true)
        driver.until("model.panes.value.slots.size == 3") { model.panes.value.slots.size == 3 }
        waitFor(hasTestTag("pane-3"))
        val three = model.panes.value.slots.map { it.session }
        // A fourth pane is refused, and the three stay.
        key(KeyEvent.KEYCODE_DPAD_DOWN, ctrl = true)
        assertEquals(three, model.panes.value.slots.map { it.session })
        // Up steps back to the pane above the focused one.
        val focused = model.selected.value
        key(KeyEvent.KEYCODE_DPAD_UP, ctrl = true)
        driver.until("model.selected.value != focused") { model.selected.value != focused }
        assertEquals(three[three.indexOf(focused) - 1], model.selected.value)
        // Ctrl+1 focuses the first pane; Esc goes back to one pane.
        key(KeyEvent.KEYCODE_1, ctrl = true)
        driver.until("model.selected.value == three[0]") { model.selected.value == three[0] }
        key(KeyEvent.KEYCODE_ESCAPE)
        driver.until("model.panes.value.slots.isEmpty()") { model.panes.value.slots.isEmpty() }
        gone(hasTestTag("pane-3"))
    }

    @Test
    fun eachKeyReachesItsScreen() {
        // K opens the shortcuts sheet, its search dims what does not match, Esc closes it.
        key(KeyEvent.KEYCODE_K)
        waitFor(hasTestTag("shortcuts-modal"))
        Shortcuts.helpQuery.value = "zoom"
        waitFor(hasTestTag("shortcut-dimmed"))
        key(KeyEvent.KEYCODE_ESCAPE)
        gone(hasTestTag("shortcuts-modal"))
        // Down and Up move the selection through the list.
        tapCard("claude1")
        driver.until("model.selected.value == \"claude1\"") { model.selected.value == "claude1" }
        model.closeOverlay()
        val rows = model.visible.value.map { it.name }
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        driver.until("model.selected.value == rows[(rows.indexOf(\"claude1\") + 1) % rows.size]") { model.selected.value == rows[(rows.indexOf("claude1") + 1) % rows.size] }
        key(KeyEvent.KEYCODE_DPAD_UP)
        driver.until("model.selected.value == \"claude1\"") { model.selected.value == "claude1" }
        // Ctrl+X arms the selected session's close.
        key(KeyEvent.KEYCODE_X, ctrl = true)
        closeCell("claude1", "SURE?")
        // Ctrl and plus / minus / 0 zoom.
        key(KeyEvent.KEYCODE_EQUALS, ctrl = true)
        assertEquals(1.1f, UiZoom.zoom.value, 0.001f)
        key(KeyEvent.KEYCODE_MINUS, ctrl = true)
        key(KeyEvent.KEYCODE_MINUS, ctrl = true)
        assertEquals(0.9f, UiZoom.zoom.value, 0.001f)
        key(KeyEvent.KEYCODE_0, ctrl = true)
        assertEquals(1.0f, UiZoom.zoom.value, 0.001f)
    }

    @Test
    fun eachLinkReachesItsScreen() {
        link("seq1sessions://session/claude2")
        driver.until("model.selected.value == \"claude2\" && model.overlay.value") { model.selected.value == "claude2" && model.overlay.value }
        model.closeOverlay()
        link("seq1sessions://gates")
        driver.until("ScreenNav.gates.value") { ScreenNav.gates.value }
        waitFor(hasText("GATES"))
        ScreenNav.gates.value = false
        deliver(Intent(compose.activity, MainActivity::class.java).putExtra("seq1_notes", true))
        driver.until("ScreenNav.notes.value") { ScreenNav.notes.value }
        ScreenNav.notes.value = false
        link("seq1sessions://cosign")
        driver.until("ScreenNav.cosign.value") { ScreenNav.cosign.value }
        ScreenNav.cosign.value = false
        link("seq1sessions://rescue")
        driver.until("ScreenNav.recover.value && ScreenNav.rescue.value") { ScreenNav.recover.value && ScreenNav.rescue.value }
        ScreenNav.rescue.value = false
        ScreenNav.recover.value = false
        link("seq1sessions://sign/0b9f6a52-3c1e-4d8a-9f2b-5a7c1e0d4b63")
        driver.until("ScreenNav.signFocus.value == \"0b9f6a52-3c1e-4d8a-9f2b-5a7c1e0d4b63\"") { ScreenNav.signFocus.value == "0b9f6a52-3c1e-4d8a-9f2b-5a7c1e0d4b63" }
        waitFor(hasTestTag("sign-screen"))
    }

    @Test
    fun theFilterChangesTheListAndPersists() {
        // The server's prefs are loaded once at the start; the change comes after them.
        driver.until("model.prefsLoaded") { model.prefsLoaded }
        assertTrue(compose.onAllNodes(hasText("healer:disk-check")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithTag("header-menu-button").performClick()
        compose.onNodeWithTag("menu-filter").performClick()
        compose.onNodeWithTag("filter-heal").performClick()
        compose.onNodeWithTag("filter-pasn").performClick()
        // The heal session joins the list (at its end) and the PASN one leaves it.
        driver.until("model.visible.value.any { it.name == \"heal-disk-check\" }") { model.visible.value.any { it.name == "heal-disk-check" } }
        compose.onNodeWithTag("session-list").performScrollToKey("heal-disk-check")
        waitFor(hasText("healer:disk-check"))
        assertTrue(model.visible.value.none { it.name == "pasn-inbox" })
        gone(hasText("pasn:inbox"))
        // Kept on the server and on the device.
        driver.until("server.state.prefs[\"showHealSessions\"]?.jsonPrimitive?.boolean == true") { server.state.prefs["showHealSessions"]?.jsonPrimitive?.boolean == true }
        assertEquals(false, server.state.prefs["showPasnSessions"]?.jsonPrimitive?.boolean)
        val saved = app.prefs("seq1_ui").p.getString("prefs", null)!!
        assertTrue(saved, saved.contains("\"showHealSessions\":true"))
    }

    @Test
    fun theSortPrefOrdersTheList() {
        // opencode1 sends a message now: the latest, yet not first by number.
        server.state.session("opencode1")!!.lastSent = System.currentTimeMillis()
        server.state.changed()
        driver.until("(model.state.value!!.lastSent[\"opencode1\"] ?: 0L) > System.currentTimeMillis() - 60_000") { (model.state.value!!.lastSent["opencode1"] ?: 0L) > System.currentTimeMillis() - 60_000 }
        assertTrue(model.visible.value.first().name != "opencode1")
        model.setPrefs(model.prefs.value.copy(sortOrder = "recent"))
        driver.until("model.visible.value.first().name == \"opencode1\"") { model.visible.value.first().name == "opencode1" }
        val lastSent = model.state.value!!.lastSent
        val recent = model.visible.value.map { lastSent[it.name] ?: 0L }
        assertEquals(recent.sortedDescending(), recent)
        driver.until("server.state.prefs[\"sortOrder\"]?.jsonPrimitive?.content == \"recent\"") { server.state.prefs["sortOrder"]?.jsonPrimitive?.content == "recent" }
    }

    @Test
    fun settingsOpenFromTheHeader() {
        compose.onNodeWithTag("header-menu-button").performClick()
        compose.onNodeWithTag("menu-system").performClick()
        compose.onNodeWithTag("menu-settings").performClick()
        waitFor(hasTestTag("settings-screen"))
        compose.onNodeWithTag("settings-zoom-in").performClick()
        assertEquals(1.1f, UiZoom.zoom.value, 0.001f)
        assertEquals(1.1f, app.prefs("ui").p.getFloat("zoom", 1f), 0.001f)
        compose.onNodeWithTag("settings-about").performClick()
        waitFor(hasTestTag("about-screen"))
    }
}
