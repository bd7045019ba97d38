package net.midevio.sessions.app

import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.midevio.kit.core.ApiException
import net.midevio.sessions.app.ui.ViewAs
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.chatOutboxStates
import net.midevio.sessions.core.chatSendQueued

// Durable outbox for chat messages: every send is persisted to a JSON file
// first and then delivered by a pass; only one pass runs at a time.
object ChatOutbox {
    private val json = Json { ignoreUnknownKeys = true }
    private val _items = MutableStateFlow<List<PendingChat>>(emptyList())
    val items: StateFlow<List<PendingChat>> = _items

    // Send window passed to the server with each queued send.
    private val sendWindowMs = 4000L
    // Retry delay passed to the server with each queued send.
    val retryDelayMs = 1000L
    // One delivery pass at a time.
    private val passLock = Mutex()

    private fun file(): File {
        val p = Platform.current ?: error("Platform.install() not called")
        return File(p.storageDir, "chat-outbox.json")
    }

    @Synchronized
    fun load(): List<PendingChat> {
        // A missing, unreadable or unparsable file reads as an empty queue, and that empty list is
        // also published to items.
        val list = runCatching { json.decodeFromString(ListSerializer(PendingChat.serializer()), file().readText()) }
            .getOrDefault(emptyList())
        _items.value = list
        return list
    }

    @Synchronized
    internal fun store(list: List<PendingChat>) {
        // Writing to a side file and renaming it over the real one replaces the file as a whole
        // rather than leaving it half written.
        val tmp = File(file().path + ".tmp")
        tmp.writeText(json.encodeToString(ListSerializer(PendingChat.serializer()), list))
        tmp.renameTo(file())
        _items.value = list
    }

    fun enqueue(session: String, text: String, generation: Long?) {
        synchronized(this) {
            val outbox = load()
            store(
                outbox + PendingChat(
                    id = UUID.randomUUID().toString(),
                    session = session,
                    text = text,
                    createdAt = System.currentTimeMillis(),
                    generation = generation,
                ),
            )
        }
        // Persist first, then schedule the worker and try an immediate pass.
        drain()
        val p = Platform.current ?: error("Platform.install() not called")
        p.appScope.launch(Dispatchers.IO) {
            // A failed pass counts as still pending.
            val live = try {
                // A true result means something is still held, so the worker is kicked again. A
                // false result means nothing is left or there is no pubkey yet.
                deliver()
            } catch (e: Throwable) {
                true
            }
            // Something is still pending: schedule the worker again.
            if (live) drain()
        }
    }

    fun drain() {
        val p = Platform.current ?: error("Platform.install() not called")
        val request = OneTimeWorkRequestBuilder<ChatSendWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            // Linear backoff in 10 s steps between worker retries.
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
            .build()
        // REPLACE: a new kick replaces the scheduled run; every pass drains the
        // whole queue, so drafts kicked before this one are still covered.
        WorkManager.getInstance(p).enqueueUniqueWork("chat-outbox", ExistingWorkPolicy.REPLACE, request)
    }

    // Returns true while anything is still waiting to be sent or resolved.
    suspend fun deliver(): Boolean = passLock.withLock {
        val p = Platform.current ?: error("Platform.install() not called")
        // No pubkey yet: nothing can be sent.
        p.store.pubkey ?: return false
        val api = SessionsApi(ServerConfig.baseUrl, p.http, ViewAs.owner(p))
        val now = System.currentTimeMillis()
        var pending = false

        // Each removal rewrites the file, but this loop iterates the snapshot load() returned, so
        // it is unaffected.
        for (item in load()) {
            val age = now - item.createdAt
            // Entries already marked "Not delivered" are dropped.
            if (item.lastError?.startsWith("Not delivered") == true) {
                remove(item.id)
                continue
            }
            // Unaccepted drafts expire 600,000 ms (10 × 60 × 1000) after creation. Age counts from
            // createdAt, not from the last attempt.
            if (item.acceptedAt == null && age > 10 * 60 * 1000L) {
                // Not accepted within 10 minutes: give up and tell the user.
                remove(item.id)
                notSent(item.session, "it waited more than 10 minutes")
            } else if (item.acceptedAt != null && age > 630_000L) {
                // Accepted entries are dropped 630,000 ms (10.5 minutes) after creation, without
                // asking the server.
                remove(item.id)
            }
        }

        // Ask the server for the state of accepted messages; when that fails,
        // keep them and report the pass as pending.
        val open = load().filter { it.acceptedAt != null }
        // With no accepted entries the server is not asked and states stays null.
        val states: Map<String, String>? = if (open.isEmpty()) null else try {
            api.chatOutboxStates(open.map { it.id })
        } catch (e: Exception) {
            pending = true
            null // state unknown: keep accepted entries and retry later
        }
        if (states != null) for (item in open) {
            when (states[item.id]) {
                "expired", "failed", "abandoned" -> {
                    remove(item.id)
                    notSent(item.session, "it could not be delivered in time")
                    continue
                }
                "queued", "delivering" -> {}
                "delivered" -> if (System.currentTimeMillis() - (item.acceptedAt ?: 0L) > 30_000L) {
                    // A delivered entry is kept until 30 s past acceptedAt; until then the pass
                    // still reports pending.
                    remove(item.id)
                    continue
                }
                // Unknown to the server: mark it unaccepted so it is sent again.
                else -> synchronized(this) { store(load().map { if (it.id == item.id) it.copy(acceptedAt = null) else it }) }
            }
            // This is reached for queued, delivering, a delivered entry inside its 30 s, and an
            // entry reset for resend. The continue branches skip it.
            pending = true
        }

        // FIFO per session: a held draft blocks its session's younger items (a
        // retried send must not be overtaken by a later one) but never another
        // session.
        val blocked = HashSet<String>()
        // Oldest first, so within a session drafts go out in the order they were written.
        for (item in load().filter { it.acceptedAt == null }.sortedBy { it.createdAt }) {
            if (item.session in blocked) {
                pending = true
                continue
            }
            try {
                // The elapsed ms since creation is sent along; for example, a draft written 2,500
                // ms ago is sent with 2500.
                val queued = api.chatSendQueued(
                    item.session, item.text, item.generation, item.id,
                    System.currentTimeMillis() - item.createdAt,
                    sendWindowMs, retryDelayMs,
                )
                if (!queued.queued) {
                    // Not queued on the server: nothing left to track.
                    remove(item.id)
                    continue
                }
                if (queued.state == "expired" || queued.state == "abandoned" || queued.state == "failed") {
                    // The server already reports a terminal state.
                    remove(item.id)
                    notSent(item.session, "it could not be delivered in time")
                } else {
                    markAccepted(item.id)
                }
            } catch (e: ApiException) {
                // 409 and 410 both mean the session was relaunched. 401, 408 and 429 fall through
                // to the retry branch with 5xx.
                if (e.status == 409 || e.status == 410) {
                    remove(item.id)
                    notSent(item.session, "that session was relaunched")
                } else if (e.status in 400..499 && e.status != 401 && e.status != 408 && e.status != 429) {
                    // Permanent client error: drop the draft and report it.
                    remove(item.id)
                    notSent(item.session, "HTTP ${e.status}")
                } else {
                    // Retryable: hold the draft and its session for a later pass.
                    markError(item.id, "Waiting to send…")
                    blocked += item.session
                    pending = true
                }
            } catch (e: Exception) {
                // Any other failure, such as no network, also holds the draft's session.
                markError(item.id, "Waiting for connection…")
                blocked += item.session
                pending = true
            }
        }
        // Accepted entries count as pending even when nothing else is, so the worker keeps
        // checking them until they resolve.
        load().any { it.acceptedAt != null } || pending
    }

    private fun notSent(session: String, reason: String) {
        Platform.current ?: error("Platform.install() not called")
        Log.i("ChatOutbox", "message for $session not sent: $reason")
        VoiceActions.showToast("Not sent to $session: $reason")
    }

    /**
     * Accepting clears lastError and sets acceptedAt to now, which the 30 s delivered window
     * counts from.
     */
    @Synchronized
    private fun markAccepted(id: String) = store(load().map {
        if (it.id == id) it.copy(acceptedAt = System.currentTimeMillis(), lastError = null) else it
    })

    @Synchronized
    fun markError(id: String, error: String?) = store(load().map {
        if (it.id == id) it.copy(lastError = error) else it
    })

    /**
     * Removing an id that is not present rewrites the file unchanged.
     */
    @Synchronized
    fun remove(id: String) = store(load().filterNot { it.id == id })
}
