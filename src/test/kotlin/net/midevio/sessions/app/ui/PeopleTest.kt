package net.midevio.sessions.app.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import net.midevio.stubs.PeopleSeed
import net.midevio.stubs.people
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** People (J25) and view-as (J26): the owner's menu, against the stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PeopleTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h by lazy { PeopleHarness(compose) }
    private val ana = PeopleSeed.ANA.pubkey

    @After fun tearDown() = h.close()

    private fun openPerson() {
        h.click("header-menu-button")
        h.click("menu-principals")
        h.waitFor("person-$ana")
        compose.onNodeWithText("Ben Okafor").assertExists()
        h.click("person-$ana")
    }

    @Test
    fun peopleListedAndAGrantPausedAndResumed() = h.launchSignedIn {
        openPerson()
        val grant = { h.server.people().principal(ana)!!.grants.single().status }
        h.click("people-pause")
        // The sheet follows the server: paused, so the resume row replaces the pause row.
        h.waitFor("people-resume")
        assertEquals("dormant", grant())
        h.click("people-resume")
        h.waitFor("people-pause")
        assertEquals("live", grant())
        h.click("people-sheet-back")
        h.click("people-history")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("switched on", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun viewAsShowsThePrincipalsAppAndThePillEndsIt() = h.launchSignedIn {
        openPerson()
        h.click("people-view-as-open")
        // Ana's own app, through the view's token: her chats, with the pill over them.
        h.waitFor("view-as-pill")
        h.waitFor("principal-new-chat")
        val view = h.server.people().views.values.single()
        assertEquals(ana, view.principal.pubkey)
        h.click("view-as-pill")
        h.click("view-as-back")
        compose.waitUntil(15_000) { ViewAs.state.value == null && view.ended }
        assertNull(ViewAs.state.value)
        assertTrue(compose.onAllNodes(hasTestTag("view-as-pill")).fetchSemanticsNodes().isEmpty())
    }
}
