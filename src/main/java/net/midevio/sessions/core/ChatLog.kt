package net.midevio.sessions.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The merged, de-duplicated messages of a thread, keyed by id.
 */
class ChatLog {
    @Volatile
    var newestAt: Long = 0

    private val byId = LinkedHashMap<String, ChatMessage>()
    var newestPing: ChatMessage? = null; private set
    var latestPing: ChatMessage? = null; private set

    /** Newest `received` status ping. */
    var receivedPing: ChatMessage? = null; private set
    var readUpTo: Long = 0; private set
    var boundaryAt: Long = 0; private set

    /**
     * Returns true iff this id was not already held.
     */
    fun add(m: ChatMessage): Boolean {
        // The first copy of an id wins. A duplicate changes no field, newestAt included.
        if (byId.putIfAbsent(m.id, m) != null) return false
        // Status pings count here too, so newestAt can be newer than anything messages() returns.
        if (m.created_at > newestAt) newestAt = m.created_at
        if (m.isStatusPing) {
            val cur = newestPing
            // Uses >=, so when timestamps tie the ping added later wins. The same holds for
            // receivedPing and latestPing.
            if (cur == null || m.created_at >= cur.created_at) newestPing = m
        }
        // Status pings not from Kyle: `idle` moves the boundary; any other ping, `received`
        // included, becomes the latest ping. Everything else moves the boundary.
        val t = m.text.trim()
        // Pings with fromKyle set land in the else branch and move the boundary like ordinary
        // messages.
        if (!m.fromKyle && m.isStatusPing) {
            if (t == "idle") boundaryAt = maxOf(boundaryAt, m.created_at)
            else {
                if (t == "received") {
                    readUpTo = maxOf(readUpTo, m.created_at)
                    val rp = receivedPing
                    if (rp == null || m.created_at >= rp.created_at) receivedPing = m
                }
                val cur = latestPing
                if (cur == null || m.created_at >= cur.created_at) latestPing = m
            }
        } else boundaryAt = maxOf(boundaryAt, m.created_at)
        _readMarks.value = readUpTo
        return true
    }

    /** Newest stream sequence number seen. */
    var lastSeq: Long = 0; private set

    /** When the newest history batch was fetched. */
    var historyAt: Long = 0; private set

    fun observe(seq: Long) {
        if (seq > lastSeq) lastSeq = seq
    }

    /** Merges a history batch; ids already held keep their first copy. */
    fun loadHistory(messages: List<ChatMessage>, fetchedAt: Long) {
        for (m in messages) add(m)
        if (fetchedAt > historyAt) historyAt = fetchedAt
    }

    /** Merges one live message; returns true iff it was new. */
    fun applyLive(msg: ChatMessage, seq: Long): Boolean {
        observe(seq)
        return add(msg)
    }

    /** The session received the user's messages up to the ack's time. */
    fun applyAck(ack: ChatAck) {
        readUpTo = maxOf(readUpTo, ack.at)
        _readMarks.value = readUpTo
    }

    private val _readMarks = MutableStateFlow(0L)

    /** [readUpTo] as it moves, for views that show read marks. */
    val readMarks: StateFlow<Long> = _readMarks

    /** The messages without status pings, ordered by time, then id. */
    fun messages(): List<ChatMessage> =
        byId.values.filterNot { it.isStatusPing }.sortedWith(compareBy({ it.created_at }, { it.id }))
}
