package net.midevio.sessions.app.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import net.midevio.stubs.PeopleSeed
import net.midevio.stubs.people
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** People (J25) and view-as (J26): the owner's screens against the stub. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var h: PeopleHarness

    @Before fun setUp() {
        h = PeopleHarness()
        h.signInOwner()
    }

    @After fun tearDown() = h.close()

    private fun waitFor(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun peopleListedAndAGrantPausedAndResumed() {
        compose.setContent { PrincipalsScreen(h.app, false) {} }
        val ana = PeopleSeed.ANA.pubkey
        waitFor("person-$ana")
        compose.onNodeWithText("Ben Okafor").assertExists()
        compose.onNodeWithTag("person-$ana").performClick()
        waitFor("people-pause")
        compose.onNodeWithTag("people-pause").performClick()
        // The sheet follows the server: paused, so the resume row replaces the pause row.
        waitFor("people-resume")
        val grant = { h.server.people().principal(ana)!!.grants.single().status }
        assertEquals("dormant", grant())
        compose.onNodeWithTag("people-resume").performClick()
        waitFor("people-pause")
        assertEquals("live", grant())
        compose.onNodeWithTag("people-sheet-back").performClick()
        waitFor("people-history")
        compose.onNodeWithTag("people-history").performClick()
        waitForText("switched on")
    }

    @Test
    fun viewAsShowsThePrincipalsAppAndThePillEndsIt() {
        compose.setContent {
            androidx.compose.foundation.layout.Box {
                PrincipalsScreen(h.app, false) {}
                ViewAsHost(h.app)
            }
        }
        val ana = PeopleSeed.ANA.pubkey
        waitFor("person-$ana")
        compose.onNodeWithTag("person-$ana").performClick()
        waitFor("people-view-as-open")
        compose.onNodeWithTag("people-view-as-open").performClick()
        // Ana's own app, through the view's token: her chat shell, with the pill over it.
        waitFor("view-as-pill")
        waitFor("principal-new-chat")
        compose.onNodeWithTag("view-as-pill-text").assertExists()
        val view = h.server.people().views.values.single()
        assertEquals(ana, view.principal.pubkey)
        // Read-only until acting: starting a chat is refused by the server.
        compose.onNodeWithTag("view-as-pill").performClick()
        waitFor("view-as-back")
        compose.onNodeWithTag("view-as-back").performClick()
        compose.waitUntil(10_000) { ViewAs.state.value == null && view.ended }
        assertNull(ViewAs.state.value)
        assertTrue(compose.onAllNodes(hasTestTag("view-as-pill")).fetchSemanticsNodes().isEmpty())
    }
}
