package net.midevio.sessions.app.ui

import androidx.compose.ui.test.assertCountEquals
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import androidx.compose.ui.test.hasTestTag
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.stubs.AmberStub
import net.midevio.stubs.cosign
import net.midevio.stubs.feeds
import net.midevio.stubs.rescue
import net.midevio.stubs.seedRescueHost
import net.midevio.stubs.stickImage
import net.midevio.stubs.terminal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Rescue and network restore through MainActivity: the rescue screen (opened as the launcher shortcut opens it)
 * and the network restore panel (from the settings' Restore) against the stub's relay, box and
 * rented servers, signing through the Amber stand-in as the device's identity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RescueTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val run = ChatHarness(compose)
    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private val server get() = run.server

    @Before
    fun setUp() {
        NoPreview.held = null
        run.start()
        server.state.seedRescueHost(AmberStub.key, id = "r-1", hostname = "seq1-rescued")
    }

    /** Opens the rescue screen the way the launcher's Rescue shortcut does. */
    private fun openRescue() {
        val scenario = run.scenario
        // The intent arrives as the system hands it to the running activity.
        scenario.onActivity {
            android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(it, Intent().putExtra("seq1_rescue", true))
        }
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForTag("rescue-screen")
    }

    @After
    fun tearDown() {
        run.stop()
        AmberStub.silent = true
        System.clearProperty("sessions.feedKey")
        NoPreview.held = null
    }

    private val driver get() = AppDriver(compose, app)

    private fun waitForTag(tag: String) = driver.waitFor(hasTestTag(tag), 20_000)

    /** Taps the node tagged [tag], scrolled into the window first where it stands in a scrolling list. */
    private fun tap(tag: String) {
        runCatching { compose.onNodeWithTag(tag).performScrollTo() }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun waitForText(text: String) = driver.until("text $text", 20_000) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun hostsAreListedAndOnlyAStickOfThisOwnerIsVerified() {
        openRescue()
        waitForTag("rescue-host-r-1")
        compose.onNodeWithTag("rescue-verified-r-1", useUnmergedTree = true).assertExists()
        compose.onNodeWithTag("rescue-open-r-1").assertExists()
        // The seed's own server booted from a stick another key wrote: listed, not openable.
        compose.onNodeWithTag("rescue-unverified-r-7f3a", useUnmergedTree = true).assertExists()
        compose.onAllNodesWithTag("rescue-open-r-7f3a").assertCountEquals(0)
    }

    @Test
    fun aSignedGrantOpensTheServerAndItsTerminalRoundTripsALine() {
        openRescue()
        waitForTag("rescue-open-r-1")
        tap("rescue-open-r-1")
        waitForTag("rescue-server")
        assertTrue(server.state.asked.contains("POST /api/rescue/grant r-1"))
        assertNotNull(server.state.rescue.hosts["r-1"]!!.grantedUntil)
        val terminal = server.state.terminal("r-1")
        assertNotNull("the grant sealed the host's terminal", terminal.seal)
        // The first action's command goes to the host sealed and its answer comes back sealed.
        waitForTag("rescue-action-disks")
        driver.until("the disks command at the host", 20_000) { runCatching { tap("rescue-action-disks"); true }.getOrDefault(false) && terminal.received.isNotEmpty() }
        waitForText("ran: clear; lsblk")
        assertTrue(terminal.received.any { it.startsWith("raw clear; lsblk") })
    }

    @Test
    fun aSecondOpenLandingOnTheServerScreenMovesItsOutputAndActionsToTheNewChannel() {
        openRescue()
        waitForTag("rescue-open-r-1")
        // From here Amber asks before it signs, so both taps land while the list still shows.
        AmberStub.silent = false
        tap("rescue-open-r-1")
        tap("rescue-open-r-1")
        // The first grant opens the server; the second hands the open screen a new channel.
        driver.answerAmber(run.scenario)
        waitForTag("rescue-server")
        driver.until("the second request to Amber", 20_000) { var answered = false; run.scenario.onActivity { answered = AmberStub.answer(it) }; answered }
        driver.until("the second grant", 20_000) { server.state.asked.count { it == "POST /api/rescue/grant r-1" } == 2 }
        val terminal = server.state.terminal("r-1")
        driver.until("the disks command at the host", 20_000) { runCatching { tap("rescue-action-disks"); true }.getOrDefault(false) && terminal.received.isNotEmpty() }
        waitForText("ran: clear; lsblk")
    }

    @Test
    fun aBoxActionIsSignedCheckedAndItsCallsShown() {
        openRescue()
        waitForTag("box-action-hw")
        tap("box-action-hw")
        tap("box-action-hw")
        waitForTag("box-result")
        waitForText("Sent: POST /reset/203.0.113.7 type=hw")
        assertTrue(server.state.asked.contains("ROBOT POST /reset/203.0.113.7 type=hw"))
    }

    @Test
    fun aNetworkRestoreInspectsStartsAndShowsProgress() {
        // The device holds the verified restore image the restore is signed for.
        System.setProperty("sessions.feedKey", server.state.feeds.key.publicB64)
        val image = server.state.feeds.amd64.publish("2026.03.1", stickImage(1 shl 20, 11))
        image.cosign = cosign(AmberStub.key, image)
        RestoreImage.refresh(app.storageDir, app.http, AmberStub.pubkey, System.getProperty("sessions.server") + "/dr/restore-image/", RestoreImage.FEED_KEY)
        val rented = server.state.rescue.rented.first()
        rented.rescuePassword = "rescue-pw"

        tap("header-menu-button")
        waitForTag("menu-system")
        tap("menu-system")
        waitForTag("menu-settings")
        tap("menu-settings")
        waitForTag("settings-restore")
        tap("settings-restore")
        // The stick panel prints its restore card from the running activity.
        waitForTag("restore-print-card")
        tap("restore-print-card")
        assertTrue(compose.onAllNodesWithTag("restore-print-note").fetchSemanticsNodes().isEmpty())
        waitForTag("net-restore-address")
        compose.onNodeWithTag("net-restore-address").performTextInput(rented.ip)
        compose.onNodeWithTag("net-restore-password").performTextInput("rescue-pw")
        tap("net-restore-inspect")
        waitForTag("net-restore-inspection")
        // The image's pointer is fetched right after the inspection shows.
        driver.until("net-restore-image", 20_000) { compose.onAllNodesWithTag("net-restore-image", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val (target, stick) = rented.disks.map { it.second }
        tap("net-restore-pick-target-$target")
        tap("net-restore-pick-stick-$stick")
        tap("net-restore-prepare")
        waitForTag("net-restore-confirm")
        tap("net-restore-confirm")
        waitForTag("net-restore-job")
        assertTrue(server.state.asked.any { it == "RESTORE ${rented.ip} target=$target image=${image.file}" })
        // The job is polled while it runs: writing, then handed to the installer.
        driver.until("the job handed over", 60_000) {
            compose.mainClock.advanceTimeBy(8_000)
            compose.onAllNodesWithText("Handed over", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(null, server.state.rescue.job?.get("error"))
        // NEW RESTORE sets the finished job aside, though the relay still reports it.
        tap("net-restore-new")
        waitForTag("net-restore-address")
        driver.settle("time for the status to be read again")
        assertTrue(compose.onAllNodesWithTag("net-restore-job").fetchSemanticsNodes().isEmpty())
    }
}
