/*
 * Checks the notes list, the queues screen and the account manager in a signed-in MainActivity,
 * which GatesSignedIn starts fresh before each test; the last two are reached through the header
 * menu. Each test acts on the screen, waits until the stub's state shows the change, then checks
 * the screen again.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import net.midevio.stubs.accountMgr
import net.midevio.stubs.notes
import net.midevio.stubs.queues
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Notes, queues and the account manager through the real MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesQueuesAccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val run = GatesSignedIn(compose)

    @Before fun setUp() = run.start()
    @After fun tearDown() = run.stop()

    /**
     * The menu item only appears once the menu is open, so the second wait comes after the first
     * click.
     */
    private fun openFromMenu(tag: String) {
        run.waitFor(hasTestTag("header-menu-button")).performClick()
        run.waitFor(hasTestTag(tag)).performClick()
    }

    @Test
    fun notesListWithTheUnreadCountAndMarkingOneReadLowersIt() {
        // The bell's content description carries the unread count, so "Notifications: 2" checks
        // the number as well as finding the bell.
        run.waitFor(hasContentDescription("Notifications: 2")).performClick()
        run.waitFor(hasText("2 unread"))
        run.waitFor(hasText("Weekly report"))
        // A long press marks the note read without leaving the list.
        run.waitFor(hasTestTag("note-n2")).performTouchInput { longClick() }
        run.waitFor(hasText("1 unread"))
        // single fails if no note, or more than one note, has id n2; the wait ends once the stub
        // marks that note read.
        run.until("note n2 read on the stub") { run.server.state.notes().notes.single { it.id == "n2" }.read }
        // Two unread at the start, less the one just marked, leaves exactly one unread on the
        // stub.
        assertEquals(1, run.server.state.notes().notes.count { !it.read })
        // The header bell counts the one left.
        run.waitFor(hasContentDescription("Close notes")).performClick()
        run.waitFor(hasContentDescription("Notifications: 1"))
    }

    @Test
    fun queuesShowPoolsAndTasksAndAPoolsRoundChanges() {
        openFromMenu("menu-queues")
        run.waitFor(hasText("HEAL"))
        run.waitFor(hasText("Free space on web-3"))
        run.waitFor(hasText("Build the release APK"))
        run.waitFor(hasContentDescription("Round heal: 5m")).performClick()
        run.waitFor(hasContentDescription("Set heal round to 10 minutes")).performClick()
        // The stub's heal pool must move from the 5 minutes shown before the tap to 10.
        run.until("heal round 10 on the stub") { run.server.state.queues().pools.single { it.pool == "heal" }.roundMinutes == 10 }
        run.waitFor(hasText("ROUND 10m"))
    }

    @Test
    fun wakeAllReachesTheStub() {
        openFromMenu("menu-account")
        // With substring = true, the address matches inside a longer text.
        run.waitFor(hasText("owner@example.com", substring = true))
        run.waitFor(hasText("WAKE ALL")).performClick()
        run.until("wake-all on the stub") { run.server.state.accountMgr().actions.contains("wake-all sonnet") }
        // ensure-session is only checked to be among the actions; its order relative to wake-all
        // is not checked.
        assertTrue(run.server.state.accountMgr().actions.contains("ensure-session"))
        run.waitFor(hasText("Wake dispatched to fleet"))
    }
}
