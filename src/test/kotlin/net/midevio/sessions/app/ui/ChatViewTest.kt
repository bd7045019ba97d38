/*
 * Drives the chat screen through ChatHarness, which launches the real activity signed in against
 * the stub. It checks history, sends, reactions, previews and attachments by waiting on UI nodes
 * and on the stub's chat state. Each test opens a session's chat through the view model on the
 * main thread, acts through the composer or ChatOutbox, then waits for a node or a stub condition.
 * Where a test needs the outbox worker's pass, it runs ChatOutbox.deliver directly rather than
 * waiting for WorkManager.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.app.PickedFile
import net.midevio.stubs.CHAT_POLL_MS
import net.midevio.stubs.StubServer
import net.midevio.stubs.chat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The chat of a session (and its markdown as the chat shows it) through the real MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatViewTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val harness = ChatHarness(compose)
    private val server: StubServer get() = harness.server

    @Before
    fun setUp() {
        // Set before harness.start, so the value is in place before the app is launched.
        CHAT_POLL_MS = 3_000
        harness.start()
    }

    @After
    fun tearDown() = harness.stop()

    private fun waitFor(matcher: SemanticsMatcher, ms: Long = 20_000): SemanticsNodeInteraction = harness.waitFor(matcher, ms)

    /** Opens the chat of [session] as a tap on its card does. */
    private fun open(session: String) {
        harness.onMain { harness.model.openChat(session) }
        // The node with a set-text action is the composer's field; waiting for it marks the chat
        // as open.
        waitFor(hasSetTextAction())
    }

    private fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        // The arrow button sends what was typed.
        compose.onNodeWithText("→").performClick()
    }

    @Test
    fun historyShowsAndAMessageFromTheSessionArrivesLive() {
        val chat = server.state.chat("claude2")
        chat.post("h1", "from_session", "The notes are drafted.", createdAt = 1_700_000_000)
        open("claude2")
        waitFor(hasText("The notes are drafted."))
        // Posted after the chat is open, so it must arrive without reopening it.
        chat.post("h2", "from_session", "Shall I publish them?")
        waitFor(hasText("Shall I publish them?"))
    }

    @Test
    fun aSentMessageReachesTheSessionOnceAfterAFailedFirstTry() {
        val chat = server.state.chat("claude2")
        // The stub refuses exactly the next send.
        chat.failNext = 1
        open("claude2")
        type("Publish them, please.")
        // The first try is refused: the message waits in the outbox, its worker scheduled.
        harness.until("the refused send in the outbox") { ChatOutbox.load().any { it.text == "Publish them, please." && it.lastError != null } }
        val work = WorkManager.getInstance(harness.app).getWorkInfosForUniqueWork("chat-outbox").get()
        // The unique work is only enqueued; the test runs the worker's pass itself below.
        assertTrue(work.any { it.state == WorkInfo.State.ENQUEUED })
        // The worker's pass, as WorkManager runs it once the network is there, sends it.
        runBlocking { ChatOutbox.deliver() }
        waitFor(hasText("Publish them, please."))
        // One message despite two tries: the refused try left nothing, and the retry did not
        // duplicate it.
        assertEquals(1, chat.messages.count { it.text == "Publish them, please." })
        // The stub's single send entry counts both tries, the refused one and the delivered one.
        assertEquals(2, chat.sends.values.single())
    }

    @Test
    fun aSendForAnEarlierGenerationOfTheSessionIsDroppedNotRetried() {
        // claude1 runs its third generation; a draft written for the second is refused with 409.
        ChatOutbox.enqueue("claude1", "For the old run", 2)
        harness.until("the stale send dropped") { ChatOutbox.load().none { it.text == "For the old run" } }
        val chat = server.state.chat("claude1")
        // Exactly one send reached the stub, so the refusal was not retried.
        assertEquals(1, chat.sends.size)
        assertTrue(chat.messages.none { it.text == "For the old run" })
    }

    @Test
    fun markdownInAMessageLaysOutAsBlocks() {
        server.state.chat("claude2").post(
            "md", "from_session",
            "# Plan\nSome **bold** words.\n- first\n- second\n```\nval x = 1\n```\n| a | b |\n|---|---|\n| 1 | 2 |",
        )
        open("claude2")
        // Each markdown block kind has its own test tag, and all five must appear.
        for (tag in listOf("md-heading", "md-paragraph", "md-list", "md-code", "md-table")) waitFor(hasTestTag(tag))
        waitFor(hasText("Plan"))
    }

    @Test
    fun aReactionPickedOnABubbleShowsAndReachesTheServer() {
        val chat = server.state.chat("claude2")
        chat.post("r1", "from_session", "Ready to ship.")
        open("claude2")
        // Tapping the bubble opens the reaction choices, one of which is picked here by content
        // description.
        waitFor(hasText("Ready to ship.")).performClick()
        waitFor(hasContentDescription("Yes, go ahead")).performClick()
        waitFor(hasTestTag("chat-reaction"))
        // The reaction reaches the stub against message r1.
        harness.until("the reaction at the server") { chat.reactions.any { it.toString().contains("r1") } }
    }

    @Test
    fun aLinkPreviewShowsThePagesTitle() {
        open("claude2")
        type("See ${server.baseUrl}/preview/quarterly-report for the numbers")
        // The preview is allowed a longer wait than other nodes.
        waitFor(hasText("Quarterly report"), 30_000)
    }

    @Test
    fun anAttachmentUploadsAndShows() {
        open("claude2")
        val file = object : PickedFile {
            override fun name() = "notes.txt"
            override fun mime() = "text/plain"
            override fun open() = ByteArrayInputStream("remember the milk".toByteArray())
        }
        // The composer's drop target for this session receives the file on the main thread, as a
        // share or a drag would deliver it.
        harness.onMain { ComposerDrop.targets.first { it.session == "claude2" }.deliver(listOf(file)) }
        waitFor(hasContentDescription("Attachment"))
        compose.onNodeWithText("→").performClick()
        // The link is to the app's file host, so the message shows it as a file card.
        waitFor(hasTestTag("md-file"), 30_000)
        waitFor(hasText("notes.txt", substring = true))
        val chat = server.state.chat("claude2")
        harness.until("the message at the server", 20_000) { chat.messages.any { "notes.txt" in it.text } }
        // The message carries the file as a markdown link; the URL in parentheses is fetched to
        // check the uploaded bytes.
        val link = Regex("""\((\S+)\)""").find(chat.messages.last().text)!!.groupValues[1]
        assertEquals("remember the milk", okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(link).build()).execute().body!!.string())
    }
}
