/*
 * Streams chat events for a seeded stub chat through SessionsApi.chatMessages and replays them
 * into a ChatLog to check the merge. Each test seeds messages, takes a fixed number of events, and
 * uses collectIndexed to post more from inside collection, so a live message follows a known
 * earlier event. Only then are the collected events fed into loadHistory, applyLive and applyAck.
 * CHAT_POLL_MS is set before the stub starts, and every request reuses one owner token.
 */
package net.midevio.sessions.core

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.midevio.kit.core.AuthClient
import net.midevio.stubs.CHAT_POLL_MS
import net.midevio.stubs.Seed
import net.midevio.stubs.StubServer
import net.midevio.stubs.chat
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ChatStreamTest {
    private lateinit var stub: StubServer
    private lateinit var api: SessionsApi

    @Before
    fun start() {
        CHAT_POLL_MS = 2_000
        stub = StubServer.start()
        val http = OkHttpClient()
        // The token is fetched once and captured by the lambda, so each API call sends the same
        // login.
        val token = runBlocking { AuthClient(http, ServerConfig.baseUrl).login(Seed.OWNER).token }
        api = SessionsApi(ServerConfig.baseUrl, http) { token }
    }

    @After
    fun stop() = stub.shutdown()

    @Test
    fun historyThenLiveMessagesMergeInOrder() = runBlocking {
        val chat = stub.state.chat("claude1")
        // Posted out of time order: m2 (200) comes before m1 (100). p1 at 150 is a status ping; it
        // is expected in latestPing, not in messages().
        chat.post("m2", "from_session", "second", createdAt = 200)
        chat.post("m1", "from_alex", "first", createdAt = 100)
        chat.post("p1", "from_session", "working", createdAt = 150)
        val log = ChatLog()
        // Each seq goes both to this list and to log.observe, so lastSeq can be checked against
        // the largest seq seen.
        val seqs = ArrayList<Long>()
        // take(3) expects the history and then two live messages, and it stops collection after
        // the third.
        val events = withTimeout(20_000) {
            api.chatMessages("claude1", null, onSeq = { seqs.add(it); log.observe(it) }, onStatus = {})
                .take(3)
                .collectIndexed { i ->
                    // A message posted after the history arrives live, then the same id again.
                    if (i == 0) chat.post("m3", "from_session", "third", createdAt = 300)
                    // m4's createdAt of 250 is earlier than m3's 300, so it sorts before m3
                    // despite arriving later: first(100), second(200), fourth(250), third(300).
                    if (i == 1) chat.post("m4", "from_session", "fourth", createdAt = 250)
                }
        }
        // The events are replayed only after collection ends; Incomplete carries nothing to apply.
        for (e in events) when (e) {
            is ChatEvent.History -> log.loadHistory(e.messages, e.fetchedAt)
            is ChatEvent.Message -> log.applyLive(e.msg, e.seq)
            is ChatEvent.AckReceived -> log.applyAck(e.ack)
            ChatEvent.Incomplete -> {}
        }
        assertTrue(events[0] is ChatEvent.History)
        // Ordered by time, status pings left out, the live ones merged in.
        assertEquals(listOf("first", "second", "fourth", "third"), log.messages().map { it.text })
        assertEquals("working", log.latestPing?.text)
        // A duplicate m3 at seq 9 must return false, and the count stays at four.
        assertEquals(seqs.max(), log.lastSeq)
        // A duplicate id changes nothing.
        assertEquals(false, log.applyLive(ChatMessage("m3", "from_session", "other", 999), 9))
        assertEquals(4, log.messages().size)
    }

    @Test
    fun anAckMovesTheReadMark() = runBlocking {
        val chat = stub.state.chat("claude2")
        chat.post("u1", "from_alex", "hello", createdAt = 500)
        val log = ChatLog()
        withTimeout(20_000) {
            // take(2): the history, then the ack posted once the history has arrived.
            api.chatMessages("claude2", null, onSeq = {}, onStatus = {}).take(2).collectIndexed { i ->
                if (i == 0) chat.ack("u1", 500)
            }
        }.forEach { e ->
            when (e) {
                is ChatEvent.History -> log.loadHistory(e.messages, e.fetchedAt)
                is ChatEvent.AckReceived -> log.applyAck(e.ack)
                else -> {}
            }
        }
        // readUpTo takes the ack's time of 500.
        assertEquals(500L, log.readUpTo)
    }
}

/** Collects the flow into a list, calling [onEach] with each index before the next is read. */
private suspend fun <T> kotlinx.coroutines.flow.Flow<T>.collectIndexed(onEach: (Int) -> Unit): List<T> {
    val out = ArrayList<T>()
    // The index is out.size - 1, so the first item is 0. Because onEach runs inside collect,
    // anything it posts happens before the next item is requested.
    collect { out.add(it); onEach(out.size - 1) }
    return out
}
