package net.midevio.sessions.app.ui

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.hexToBytes
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.freshAppState
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.core.PrincipalKey
import net.midevio.stubs.AmberStub
import net.midevio.stubs.PeopleSeed
import net.midevio.stubs.StubPrincipalChat
import net.midevio.stubs.StubServer
import net.midevio.stubs.ToneMicrophone
import net.midevio.stubs.addPrincipal
import net.midevio.stubs.people
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The principal app from the signed-out app: first run and key, the agreement, a chat. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PrincipalAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private val drive by lazy { AppDriver(compose, app) }
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Each test starts signed out, with no principal and no view left over from another class.
        freshAppState()
        server = StubServer.start()
        AmberStub.install(app)
        BiometricGate.locked.value = false
        drive.enrolled(false)
    }

    @After
    fun tearDown() {
        drive.endService()
        runCatching { server.shutdown() }
    }

    /** Runs [block] with MainActivity started (signed out, or as the principal signed in). */
    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /** A principal signed in on this device with [key], as the key screens do. */
    private fun signInPrincipal(key: NostrSigner) = runBlocking { PrincipalSession.signIn(app, key, "test") }

    private fun waitFor(tag: String) = drive.waitFor(hasTestTag(tag))

    /** Clicks [tag] once it shows and takes clicks (a button stays disabled while its screen loads). */
    private fun click(tag: String) {
        drive.waitFor(hasTestTag(tag) and isEnabled())
        compose.onNodeWithTag(tag).performClick()
    }

    private fun text(tag: String): String =
        compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("") { it.text }

    @Test
    fun firstRunMakesAKeyFromWordsThatCheckBack() = launch {
        click("firstrun-make")
        click("firstrun-show")
        val words = (1..12).map { text("firstrun-word-$it").substringAfter(". ") }
        click("firstrun-written-tick")
        click("firstrun-written")
        // Type back the three words asked for, by their numbers.
        waitFor("firstrun-check-0")
        val asked = compose.onAllNodes(hasText("WORD ", substring = true)).fetchSemanticsNodes()
            .map { n -> n.config[SemanticsProperties.Text].joinToString("") { it.text }.removePrefix("WORD ").toInt() }
        asked.forEachIndexed { i, n -> compose.onNodeWithTag("firstrun-check-$i").performTextInput(words[n - 1]) }
        click("firstrun-check-go")
        // The key shared is the one the words give (NIP-06).
        waitFor("firstrun-npub")
        val key = DeviceKey(PrincipalKey.nip06(words))
        assertEquals(Bech32.encode("npub", hexToBytes(key.pubkey)), text("firstrun-npub"))
        // Morgan adds the key; signing in now works with it, and the principal's app opens.
        server.addPrincipal(key.pubkey, "New Person", "friend", listOf("chat"), "awaiting_agreement")
        click("firstrun-signin")
        waitFor("principal-agreement")
        assertEquals(key.pubkey, PrincipalSession.state.value!!.pubkey)
    }

    @Test
    fun aPrincipalWhoseAccessEndedIsToldSoOnTheHome() {
        signInPrincipal(PeopleSeed.BEN)
        server.people().principal(PeopleSeed.BEN.pubkey)!!.removed = true
        launch { drive.waitFor(hasText("Your access has been withdrawn.")) }
    }

    @Test
    fun agreementIsDraftedSignedAndAccepted() {
        signInPrincipal(PeopleSeed.BEN)
        launch {
            click("principal-agreement-consent")
            compose.onNodeWithTag("principal-agreement-name").performTextInput("Ben Okafor")
            click("principal-agreement-sign")
            // The server checked the signature over its own draft; the chats open once accepted.
            waitFor("principal-new-chat")
            val ben = server.people().principal(PeopleSeed.BEN.pubkey)!!
            assertEquals("\"Ben Okafor\"", ben.signature!!["typed_name"].toString())
        }
    }

    @Test
    fun principalChatSendsReceivesAndSpeaks() {
        signInPrincipal(PeopleSeed.ANA)
        // A chat the server has labelled.
        val ana = server.people().principal(PeopleSeed.ANA.pubkey)!!
        ana.chats["chat-printer"] = StubPrincipalChat("chat-printer", "Printer trouble")
        ana.chatOrder.add("chat-printer")
        launch {
            click("principal-new-chat")
            waitFor("principal-compose")
            compose.onNodeWithTag("principal-compose").performTextInput("Please look at the printer")
            click("principal-send")
            drive.waitFor(hasText("Got your message (5 words)", substring = true))
            assertEquals(2, compose.onAllNodesWithTag("principal-message").fetchSemanticsNodes().size)
            // The labelled chat's thread is headed by its label.
            click("principal-thread-back")
            click("chat-card-chat-printer")
            waitFor("principal-thread")
            drive.waitFor(hasText("Printer trouble"))
            // A spoken turn whose answer streams in before its delivery is told leaves SEND usable.
            ToneMicrophone.install()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            compose.onNodeWithTag("principal-thread-say").performTouchInput { down(center) }
            drive.until("the recording") { drive.pumpService(); Recorder.active.value != null }
            Thread.sleep(2_500)
            compose.onNodeWithTag("principal-thread-say").performTouchInput { up() }
            drive.until("the answer", 30_000) {
                drive.pumpService()
                PrincipalVoice.phases.value.isEmpty() && compose.onAllNodesWithTag("principal-message").fetchSemanticsNodes().size == 2
            }
            compose.onNodeWithTag("principal-compose").performTextInput("Thanks")
            val settled = System.currentTimeMillis() + 1_000
            drive.until("the turn to settle") { System.currentTimeMillis() > settled }
            compose.onNodeWithTag("principal-send").assertIsEnabled()
        }
    }
}
