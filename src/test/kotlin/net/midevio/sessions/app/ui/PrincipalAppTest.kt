package net.midevio.sessions.app.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.hexToBytes
import net.midevio.sessions.core.PrincipalKey
import net.midevio.stubs.PeopleSeed
import net.midevio.stubs.addPrincipal
import net.midevio.stubs.people
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The principal app (J27): first run and key, the agreement, a chat. */
@RunWith(RobolectricTestRunner::class)
class PrincipalAppTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var h: PeopleHarness

    @Before fun setUp() { h = PeopleHarness() }

    @After fun tearDown() = h.close()

    private fun waitFor(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    private fun text(tag: String): String =
        compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("") { it.text }

    @Test
    fun firstRunMakesAKeyFromWordsThatCheckBack() {
        compose.setContent { PrincipalStartScreen(h.app, {}) }
        compose.onNodeWithTag("firstrun-make").performClick()
        compose.onNodeWithTag("firstrun-show").performClick()
        val words = (1..12).map { text("firstrun-word-$it").substringAfter(". ") }
        compose.onNodeWithTag("firstrun-written-tick").performClick()
        compose.onNodeWithTag("firstrun-written").performClick()
        // Type back the three words asked for, by their numbers.
        waitFor("firstrun-check-0")
        val asked = compose.onAllNodes(hasText("WORD ", substring = true)).fetchSemanticsNodes()
            .map { n -> n.config[SemanticsProperties.Text].joinToString("") { it.text }.removePrefix("WORD ").toInt() }
        asked.forEachIndexed { i, n -> compose.onNodeWithTag("firstrun-check-$i").performTextInput(words[n - 1]) }
        compose.onNodeWithTag("firstrun-check-go").performClick()
        // The key shared is the one the words give, NIP-06.
        waitFor("firstrun-npub")
        val key = DeviceKey(PrincipalKey.nip06(words))
        assertEquals(Bech32.encode("npub", hexToBytes(key.pubkey)), text("firstrun-npub"))
        // Morgan adds the key; signing in now works with it.
        h.server.addPrincipal(key.pubkey, "New Person", "friend", listOf("chat"), "awaiting_agreement")
        compose.onNodeWithTag("firstrun-signin").performClick()
        compose.waitUntil(10_000) { PrincipalSession.state.value != null }
        assertEquals(key.pubkey, PrincipalSession.state.value!!.pubkey)
    }

    @Test
    fun agreementIsDraftedSignedAndAccepted() {
        h.signInPrincipal(PeopleSeed.BEN)
        compose.setContent { PrincipalRoot(h.app, {}) }
        waitFor("principal-agreement-consent")
        compose.onNodeWithTag("principal-agreement-consent").performClick()
        compose.onNodeWithTag("principal-agreement-name").performTextInput("Ben Okafor")
        compose.onNodeWithTag("principal-agreement-sign").performClick()
        // The server checked the signature over its own draft; the chats open once accepted.
        waitFor("principal-new-chat")
        val ben = h.server.people().principal(PeopleSeed.BEN.pubkey)!!
        assertEquals("Ben Okafor", ben.signature!!["typed_name"].toString().trim('"'))
    }

    @Test
    fun principalChatSendsAndReceives() {
        h.signInPrincipal(PeopleSeed.ANA)
        compose.setContent { PrincipalRoot(h.app, {}) }
        waitFor("principal-new-chat")
        compose.onNodeWithTag("principal-new-chat").performClick()
        waitFor("principal-compose")
        compose.onNodeWithTag("principal-compose").performTextInput("Please look at the printer")
        compose.onNodeWithTag("principal-send").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Got your message (5 words)", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, compose.onAllNodesWithTag("principal-message").fetchSemanticsNodes().size)
    }
}
