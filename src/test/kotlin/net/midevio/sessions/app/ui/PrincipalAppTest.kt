package net.midevio.sessions.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.hexToBytes
import net.midevio.sessions.core.PrincipalKey
import net.midevio.stubs.PeopleSeed
import net.midevio.stubs.addPrincipal
import net.midevio.stubs.people
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The principal app (J27) from the signed-out app: first run and key, the agreement, a chat. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PrincipalAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h by lazy { PeopleHarness(compose) }

    @After fun tearDown() = h.close()

    private fun text(tag: String): String =
        compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("") { it.text }

    @Test
    fun firstRunMakesAKeyFromWordsThatCheckBack() = h.launch {
        h.click("firstrun-make")
        h.click("firstrun-show")
        val words = (1..12).map { text("firstrun-word-$it").substringAfter(". ") }
        h.click("firstrun-written-tick")
        h.click("firstrun-written")
        // Type back the three words asked for, by their numbers.
        h.waitFor("firstrun-check-0")
        val asked = compose.onAllNodes(hasText("WORD ", substring = true)).fetchSemanticsNodes()
            .map { n -> n.config[SemanticsProperties.Text].joinToString("") { it.text }.removePrefix("WORD ").toInt() }
        asked.forEachIndexed { i, n -> compose.onNodeWithTag("firstrun-check-$i").performTextInput(words[n - 1]) }
        h.click("firstrun-check-go")
        // The key shared is the one the words give (NIP-06).
        h.waitFor("firstrun-npub")
        val key = DeviceKey(PrincipalKey.nip06(words))
        assertEquals(Bech32.encode("npub", hexToBytes(key.pubkey)), text("firstrun-npub"))
        // Morgan adds the key; signing in now works with it, and the principal's app opens.
        h.server.addPrincipal(key.pubkey, "New Person", "friend", listOf("chat"), "awaiting_agreement")
        h.click("firstrun-signin")
        h.waitFor("principal-agreement")
        assertEquals(key.pubkey, PrincipalSession.state.value!!.pubkey)
    }

    @Test
    fun agreementIsDraftedSignedAndAccepted() {
        h.signInPrincipal(PeopleSeed.BEN)
        h.launch {
            h.click("principal-agreement-consent")
            compose.onNodeWithTag("principal-agreement-name").performTextInput("Ben Okafor")
            h.click("principal-agreement-sign")
            // The server checked the signature over its own draft; the chats open once accepted.
            h.waitFor("principal-new-chat")
            val ben = h.server.people().principal(PeopleSeed.BEN.pubkey)!!
            assertEquals("\"Ben Okafor\"", ben.signature!!["typed_name"].toString())
        }
    }

    @Test
    fun principalChatSendsAndReceives() {
        h.signInPrincipal(PeopleSeed.ANA)
        h.launch {
            h.click("principal-new-chat")
            h.waitFor("principal-compose")
            compose.onNodeWithTag("principal-compose").performTextInput("Please look at the printer")
            h.click("principal-send")
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasText("Got your message (5 words)", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            assertEquals(2, compose.onAllNodesWithTag("principal-message").fetchSemanticsNodes().size)
        }
    }
}
