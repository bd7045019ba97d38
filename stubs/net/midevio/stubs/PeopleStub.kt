/*
 * The server replacement's people plane (stand-in for the app's server): the owner's principals
 * with their grants, chat spaces (environments) and audit trail; "view as"; and the principal's own
 * API: me, view, the agreement (drafted, signed with the principal's key and verified here), chats
 * with their streams, uploads and voice. The chat sessions and the transcriber are machines the
 * server commands: their answers are a plain stand-in computed from what was sent.
 */
package net.midevio.stubs

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.math.BigInteger
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.Secp256k1
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.core.normalisePubkey
import okhttp3.mockwebserver.MockResponse

/** One grant of a principal. */
class StubGrant(val id: String, val role: String, val compartments: List<String>, var status: String, val expiresAt: Long)

/** A principal: someone the owner gave access to. */
class StubPrincipal(val pubkey: String, var label: String, var role: String) {
    val npub: String = Bech32.encode("npub", pubkey.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
    var removed = false
    val grants = CopyOnWriteArrayList<StubGrant>()
    var signature: JsonObject? = null
    var draft: JsonObject? = null
    val chats = ConcurrentHashMap<String, StubPrincipalChat>()
    val chatOrder = CopyOnWriteArrayList<String>()
}

class StubPrincipalChat(val name: String, var label: String?) {
    val messages = CopyOnWriteArrayList<JsonObject>()
    val lock = Object()
}

/** A "view as": [token] acts as the principal, read-only until [actUntil]. */
class StubView(val id: String, val token: String, val principal: StubPrincipal, val mode: String, val expiresAt: Long) {
    @Volatile var actUntil = 0L
    @Volatile var reason = ""
    @Volatile var ended = false
}

/** The people plane's state. */
class PeopleData {
    val principals = CopyOnWriteArrayList<StubPrincipal>()
    val environments = CopyOnWriteArrayList<JsonObject>()
    val views = ConcurrentHashMap<String, StubView>()
    val audit = CopyOnWriteArrayList<JsonObject>()
    val blobs = ConcurrentHashMap<String, ByteArray>()
    val reports = CopyOnWriteArrayList<JsonObject>()
    val counter = AtomicInteger(0)

    fun principal(key: String?): StubPrincipal? {
        val hex = runCatching { normalisePubkey(key ?: return null) }.getOrNull() ?: return null
        return principals.firstOrNull { it.pubkey == hex }
    }

    /** Appends to the audit trail; each entry's hash covers the one before, so a change shows. */
    fun record(action: String, subject: String) {
        val prev = audit.lastOrNull()?.get("hash")?.jsonPrimitive?.content ?: ""
        val at = System.currentTimeMillis() / 1000
        audit.add(buildJsonObject {
            put("action", action); put("subject", subject); put("at", at)
            put("hash", sha256Hex("$prev|$action|$subject|$at"))
        })
    }

    fun chainIntact(): Boolean {
        var prev = ""
        for (e in audit) {
            val s = { k: String -> e[k]?.jsonPrimitive?.content ?: "" }
            if (s("hash") != sha256Hex("$prev|${s("action")}|${s("subject")}|${s("at")}")) return false
            prev = s("hash")
        }
        return true
    }
}

private fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

fun StubServer.people(): PeopleData = state.store("people") { PeopleData() }

/** Adds a principal (as the owner's tools would) and lets their key sign in. */
fun StubServer.addPrincipal(pubkeyHex: String, label: String, role: String, compartments: List<String>, status: String): StubPrincipal {
    val p = StubPrincipal(pubkeyHex.lowercase(), label, role)
    val d = people()
    p.grants.add(StubGrant("g" + d.counter.incrementAndGet(), role, compartments, status, System.currentTimeMillis() / 1000 + 90 * 86400))
    d.principals.add(p)
    state.allow(p.pubkey)
    d.record("seq1-principal", p.pubkey)
    return p
}

private const val AGREEMENT_VERSION = "3"
private const val AGREEMENT_KIND = 30078
private fun agreementText(role: String) =
    "SEQ1 Access Agreement, version $AGREEMENT_VERSION.\n1. You use the access you are given only for the work it is given for.\n" +
        "2. What you see stays private.\n3. Access can be paused or ended at any time.\nSchedule ${scheduleOf(role)}: the part for your role."
private fun scheduleOf(role: String) = if (role == "developer") "B (Developer)" else "A (Friend)"
private const val CONSENT = "I have read this agreement and I agree to it."

fun installPeople(s: StubServer) {
    val d = s.people()
    PeopleSeed.load(s)
    val nowS = { System.currentTimeMillis() / 1000 }

    /** The caller as the owner: a signed-in key that is not a principal's and not a view. */
    fun owner(call: Call) {
        val token = call.header("x-session-token") ?: ""
        if (d.views.containsKey(token) || d.principal(call.pubkey) != null) throw Halt(403, "owner_only")
    }

    /** The caller as a principal: their own key, or the owner through an open view. */
    fun principalOf(call: Call, write: Boolean = false): StubPrincipal {
        val view = d.views[call.header("x-session-token") ?: ""]
        if (view != null) {
            if (view.ended || view.expiresAt <= nowS()) throw Halt(401, "view_ended")
            if (write && view.actUntil <= nowS()) throw Halt(403, "read_only")
            return view.principal
        }
        val p = d.principal(call.pubkey) ?: throw Halt(403, "not_a_principal")
        if (p.removed) throw Halt(403, "access_ended")
        return p
    }

    fun personJson(p: StubPrincipal) = buildJsonObject {
        put("pubkey", p.pubkey); put("npub", p.npub); put("label", p.label); put("role", p.role)
        put("revoked", p.removed); put("test", false)
        put("agreement", buildJsonObject { p.signature?.let { put("current", it) } })
        put("grants", JsonArray(p.grants.map { g ->
            buildJsonObject {
                put("grant_id", g.id); put("role", g.role)
                put("compartments", JsonArray(g.compartments.map { JsonPrimitive(it) }))
                put("compartment_labels", JsonArray(g.compartments.map { JsonPrimitive(it.replaceFirstChar { c -> c.uppercaseChar() }) }))
                put("status", g.status); put("expires_at", g.expiresAt)
            }
        }))
    }

    // ── The owner's people ──────────────────────────────────────────────────
    s.route("GET", "/api/principals") { call ->
        owner(call)
        json(buildJsonObject {
            put("principals", JsonArray(d.principals.map { personJson(it) }))
            put("audit", JsonArray(d.audit.map { e -> JsonObject(e - "hash") }))
            put("audit_chain_intact", d.chainIntact())
            put("audit_entries", d.audit.size.toString())
        })
    }

    fun grantsChange(call: Call, from: String, to: String, action: String): MockResponse {
        owner(call)
        val p = d.principal(call.json.str("pubkey")) ?: throw Halt(404, "no_such_principal")
        val changed = p.grants.filter { it.status == from }
        if (changed.isEmpty()) throw Halt(409, "no_${from}_grant")
        changed.forEach { it.status = to; d.record(action, it.id) }
        return json(buildJsonObject { put("ok", true); put("changed", changed.size) })
    }
    s.route("POST", "/api/principals/pause") { call -> grantsChange(call, "live", "dormant", "seq1-grant-revoke") }
    s.route("POST", "/api/principals/resume") { call -> grantsChange(call, "dormant", "live", "seq1-grant-activate") }

    s.route("POST", "/api/principals/remove") { call ->
        owner(call)
        val p = d.principal(call.json.str("pubkey")) ?: throw Halt(404, "no_such_principal")
        p.removed = true
        p.grants.forEach { it.status = "revoked" }
        d.views.values.filter { it.principal == p }.forEach { it.ended = true; s.state.tokens.remove(it.token) }
        s.state.allowed.remove(p.pubkey)
        d.record("seq1-grant-revoke", p.pubkey)
        ok()
    }

    s.route("GET", "/api/environments") { call ->
        owner(call)
        json(buildJsonObject { put("environments", JsonArray(d.environments.toList())) })
    }

    s.route("POST", "/api/environments") { call ->
        owner(call)
        val p = d.principal(call.json.str("principal")) ?: throw Halt(404, "not_a_principal")
        if (p.signature == null) throw Halt(409, "agreement_unsigned")
        if (p.grants.none { it.status == "live" }) throw Halt(409, "no_live_chat_grant")
        if (d.environments.any { it.str("principal") == p.npub && it.str("status") != "destroyed" }) throw Halt(409, "already_has_environment")
        val env = buildJsonObject {
            put("id", "env" + d.counter.incrementAndGet()); put("principal", p.npub); put("status", "running")
            put("limits", buildJsonObject { put("mem_mb", 2048) })
        }
        d.environments.add(env)
        json(env)
    }

    s.route("POST", "/api/environments/destroy") { call ->
        owner(call)
        val id = call.json.str("id") ?: throw Halt(400, "missing_id")
        val env = d.environments.firstOrNull { it.str("id") == id } ?: throw Halt(404, "no_such_environment")
        d.environments.remove(env)
        ok()
    }

    // ── View as ─────────────────────────────────────────────────────────────
    s.route("POST", "/api/view-as") { call ->
        owner(call)
        val p = d.principal(call.json.str("principal")) ?: throw Halt(404, "not_a_principal")
        if (p.removed) throw Halt(409, "access_ended")
        val token = newToken()
        val mode = if (d.environments.any { it.str("principal") == p.npub }) "support" else "preview"
        val view = StubView("v" + d.counter.incrementAndGet(), token, p, mode, nowS() + 30 * 60)
        d.views[token] = view
        s.state.tokens[token] = Grant(p.pubkey, view.expiresAt)
        d.record("view", p.pubkey)
        json(buildJsonObject {
            put("view_id", view.id); put("token", token); put("mode", mode); put("label", p.label)
            put("initials", p.label.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() })
            put("expires_at", view.expiresAt.toString())
        })
    }

    fun viewOf(call: Call): StubView {
        owner(call)
        val id = call.json.str("view_id") ?: throw Halt(400, "missing_view_id")
        return d.views.values.firstOrNull { it.id == id } ?: throw Halt(404, "no_such_view")
    }

    s.route("POST", "/api/view-as/act") { call ->
        val view = viewOf(call)
        if (view.ended) throw Halt(410, "view_ended")
        if (view.actUntil > nowS()) throw Halt(409, "already_acting")
        val reason = call.json.str("reason")?.trim().orEmpty()
        if (reason.length < 10) throw Halt(400, "reason_required")
        view.reason = reason
        view.actUntil = nowS() + 15 * 60
        d.record("act", view.principal.pubkey)
        json(buildJsonObject { put("act_until", view.actUntil.toString()) })
    }

    s.route("POST", "/api/view-as/end") { call ->
        val view = viewOf(call)
        view.ended = true
        s.state.tokens.remove(view.token)
        ok()
    }

    // ── The principal's own API ─────────────────────────────────────────────
    s.route("GET", "/api/principal/me") { call ->
        val p = principalOf(call)
        json(buildJsonObject {
            put("pubkey", p.pubkey); put("npub", p.npub); put("label", p.label); put("role", p.role)
            put("profile", if (p.role == "developer") "developer" else "chat")
        })
    }

    s.route("GET", "/api/principal/view") { call ->
        val p = principalOf(call)
        val view = d.views[call.header("x-session-token") ?: ""]
        json(buildJsonObject { put("principal", p.npub); put("label", p.label); put("mode", view?.mode ?: "self") })
    }

    s.route("GET", "/api/principal/support-views") { call ->
        val p = principalOf(call)
        json(buildJsonObject {
            put("views", JsonArray(d.views.values.filter { it.principal == p }.map { v ->
                buildJsonObject { put("view_id", v.id); put("mode", v.mode); put("acting", v.actUntil > nowS()); put("reason", v.reason) }
            }))
        })
    }

    fun agreementJson(p: StubPrincipal) = buildJsonObject {
        put("agreement", buildJsonObject { put("title", "SEQ1 Access Agreement"); put("version", AGREEMENT_VERSION) })
        put("offerable", "true")
        put("schedule", "Schedule " + scheduleOf(p.role))
        put("text", agreementText(p.role))
        put("consent", CONSENT)
        put("signed", p.signature ?: JsonNull)
        put("needs_signature", (p.signature == null).toString())
    }

    fun copyJson(p: StubPrincipal): JsonObject {
        val sig = p.signature ?: throw Halt(404, "not_signed")
        val md = agreementText(p.role) + "\n\nSigned by ${sig.str("typed_name")} on ${sig.str("signed_date")} (event ${sig.str("event_id")})."
        return buildJsonObject { put("markdown", md); put("html", "<pre>" + md.replace("<", "&lt;") + "</pre>") }
    }

    s.route("GET", "/api/principal/agreement") { call -> json(agreementJson(principalOf(call))) }

    s.route("GET", "/api/principal/agreement/copy") { call ->
        json(buildJsonObject { put("copy", copyJson(principalOf(call))) })
    }

    s.route("POST", "/api/principal/agreement/draft") { call ->
        val p = principalOf(call, write = true)
        val name = call.json.str("typed_name")?.trim().orEmpty()
        if (name.length < 2) throw Halt(400, "typed_name")
        if (call.json["consent"]?.jsonPrimitive?.booleanOrNull != true) throw Halt(400, "consent_required")
        val text = agreementText(p.role)
        val draft = buildJsonObject {
            put("pubkey", p.pubkey); put("created_at", nowS()); put("kind", AGREEMENT_KIND)
            put("tags", JsonArray(listOf(
                JsonArray(listOf(JsonPrimitive("d"), JsonPrimitive("seq1-agreement"))),
                JsonArray(listOf(JsonPrimitive("version"), JsonPrimitive(AGREEMENT_VERSION))),
                JsonArray(listOf(JsonPrimitive("sha256"), JsonPrimitive(sha256Hex(text)))),
                JsonArray(listOf(JsonPrimitive("name"), JsonPrimitive(name))),
            )))
            put("content", "$name: $CONSENT")
        }
        p.draft = draft
        json(buildJsonObject { put("unsigned_event", draft) })
    }

    s.route("POST", "/api/principal/agreement/sign") { call ->
        val p = principalOf(call, write = true)
        val draft = p.draft ?: throw Halt(409, "no_draft")
        val event = runCatching { StubJson.parseToJsonElement(call.json.str("event") ?: "").jsonObject }
            .getOrElse { throw Halt(400, "bad_event") }
        val tags = event["tags"] as? JsonArray ?: throw Halt(400, "bad_event")
        val kind = event["kind"]?.jsonPrimitive?.longOrNull?.toInt() ?: throw Halt(400, "bad_event")
        val createdAt = event["created_at"]?.jsonPrimitive?.longOrNull ?: throw Halt(400, "bad_event")
        if (event.str("pubkey") != p.pubkey) throw Halt(403, "wrong_key")
        if (kind != AGREEMENT_KIND || tags != draft["tags"] || event.str("content") != draft.str("content") ||
            createdAt != draft["created_at"]?.jsonPrimitive?.longOrNull) throw Halt(409, "not the current version")
        val ok = NostrEvents.verify(p.pubkey, createdAt, kind, tags, event.str("content") ?: "", event.str("id") ?: "", event.str("sig") ?: "")
        if (!ok) throw Halt(400, "bad_signature")
        val name = tags.firstNotNullOfOrNull { t -> t.jsonArray.takeIf { it[0].jsonPrimitive.content == "name" }?.get(1)?.jsonPrimitive?.content }
        p.signature = buildJsonObject {
            put("typed_name", name); put("signed_date", java.time.LocalDate.now().toString())
            put("version", AGREEMENT_VERSION); put("event_id", event.str("id"))
        }
        p.draft = null
        p.grants.filter { it.status == "awaiting_agreement" }.forEach { it.status = "live" }
        d.record("seq1-agreement", p.pubkey)
        json(buildJsonObject { put("ok", true); put("signature", p.signature!!); put("copy", copyJson(p)) })
    }

    fun chatOf(p: StubPrincipal, name: String?): StubPrincipalChat = p.chats[name ?: throw Halt(400, "missing_session")] ?: throw Halt(404, "no_such_session")

    fun message(direction: String, text: String) = buildJsonObject {
        put("id", "m" + d.counter.incrementAndGet()); put("direction", direction); put("text", text)
        put("created_at", System.currentTimeMillis())
    }

    /** The session's stand-in answer to what the principal said. */
    fun answer(chat: StubPrincipalChat, said: String, files: Int) {
        synchronized(chat.lock) {
            chat.messages.add(message("from_alex", said))
            val words = said.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.size
            chat.messages.add(message("to_alex", "Got your message ($words words" + (if (files > 0) ", $files files" else "") + "): \u201c${said.trim().take(80)}\u201d"))
            chat.lock.notifyAll()
        }
    }

    fun newChat(p: StubPrincipal): StubPrincipalChat {
        val chat = StubPrincipalChat("chat-" + d.counter.incrementAndGet(), null)
        p.chats[chat.name] = chat
        p.chatOrder.add(chat.name)
        return chat
    }

    s.route("POST", "/api/principal/sessions") { call ->
        val chat = newChat(principalOf(call, write = true))
        json(buildJsonObject { put("session", chat.name) })
    }

    s.route("DELETE", "/api/principal/sessions/{name}") { call ->
        val p = principalOf(call, write = true)
        chatOf(p, call.param("name"))
        p.chats.remove(call.param("name"))
        p.chatOrder.remove(call.param("name"))
        ok()
    }

    // The chat list, as state frames: one frame per connection, the client reconnects.
    s.route("GET", "/api/principal/state/stream") { call ->
        val p = principalOf(call)
        val frame = buildJsonObject {
            put("type", "state")
            put("sessions", JsonArray(p.chatOrder.mapNotNull { p.chats[it] }.map { c ->
                buildJsonObject {
                    put("name", c.name); c.label?.let { put("label", it) }
                    put("unread", c.messages.lastOrNull()?.str("direction") == "to_alex")
                }
            }))
        }
        MockResponse().addHeader("Content-Type", "text/event-stream").setBody("data: $frame\n\n")
    }

    // A chat's messages after `since`: at once when there are some, else when one comes (or 5 s).
    s.route("GET", "/api/principal/chat/stream") { call ->
        val chat = chatOf(principalOf(call), call.query("session"))
        val since = call.query("since")?.toLongOrNull() ?: -1L
        val fresh = synchronized(chat.lock) {
            val deadline = System.currentTimeMillis() + 5_000
            var list = chat.messages.filter { (it["created_at"]?.jsonPrimitive?.longOrNull ?: 0) > since }
            while (list.isEmpty() && System.currentTimeMillis() < deadline) {
                chat.lock.wait(deadline - System.currentTimeMillis())
                list = chat.messages.filter { (it["created_at"]?.jsonPrimitive?.longOrNull ?: 0) > since }
            }
            list
        }
        MockResponse().addHeader("Content-Type", "text/event-stream").setBody(fresh.joinToString("") { "data: $it\n\n" })
    }

    s.route("POST", "/api/principal/chat/send") { call ->
        val p = principalOf(call, write = true)
        val chat = chatOf(p, call.json.str("session"))
        val files = (call.json["attachments"] as? JsonArray)?.size ?: 0
        val text = call.json.str("text").orEmpty()
        if (text.isBlank() && files == 0) throw Halt(400, "empty_message")
        answer(chat, text, files)
        ok()
    }

    // Uploads: a presigned PUT to this server, then the file is public under its URL.
    fun presign(kind: String): Pair<String, String> {
        val id = kind + d.counter.incrementAndGet()
        return (s.baseUrl + "/blobs/$id") to id
    }
    s.route("POST", "/api/principal/upload-presigned") { call ->
        val p = principalOf(call, write = true)
        chatOf(p, call.json.str("session"))
        val (url, _) = presign("f")
        json(buildJsonObject { put("presignedUrl", url); put("publicUrl", url) })
    }
    s.route("PUT", "/blobs/{id}", auth = false) { call ->
        d.blobs[call.param("id")] = call.request.body.readByteArray()
        ok()
    }
    s.route("GET", "/blobs/{id}", auth = false) { call ->
        val bytes = d.blobs[call.param("id")] ?: throw Halt(404, "no_such_blob")
        MockResponse().setBody(okio.Buffer().write(bytes))
    }

    // Voice: the sealed recording is uploaded, then opened here with its key and "heard".
    s.route("POST", "/api/principal/voice/presign") { call ->
        principalOf(call, write = true)
        val (url, id) = presign("v")
        json(buildJsonObject { put("uploadUrl", url); put("publicUrl", url); put("key", id); put("rid", call.json.str("rid")) })
    }
    fun heard(call: Call): String {
        val url = call.json.str("publicUrl") ?: throw Halt(400, "missing_publicUrl")
        val sealed = d.blobs[url.substringAfterLast('/')] ?: throw Halt(404, "no_upload")
        val audio = unseal(sealed, call.json.str("keyB64") ?: throw Halt(400, "missing_keyB64")) ?: throw Halt(400, "cannot_open_recording")
        return transcript(audio) ?: throw Halt(422, "nothing_heard")
    }
    s.route("POST", "/api/principal/voice/inject") { call ->
        val p = principalOf(call, write = true)
        val chat = chatOf(p, call.json.str("session"))
        val transcript = heard(call)
        answer(chat, transcript, 0)
        json(buildJsonObject { put("ok", true); put("session", chat.name); put("transcript", transcript); put("id", call.json.str("rid")) })
    }
    s.route("POST", "/api/principal/voice/launch") { call ->
        val p = principalOf(call, write = true)
        val transcript = heard(call)
        val chat = newChat(p)
        answer(chat, transcript, 0)
        json(buildJsonObject { put("ok", true); put("session", chat.name); put("transcript", transcript); put("id", call.json.str("rid")) })
    }

    s.route("POST", "/api/principal/client-report") { call ->
        principalOf(call)
        d.reports.add(call.json)
        ok()
    }
}

/** The people of the seed (test data only): their keys. */
object PeopleSeed {
    internal val ANA: DeviceKey = DeviceKey(Secp256k1.bytes32(BigInteger("a11ce", 16)))
    internal val BEN: DeviceKey = DeviceKey(Secp256k1.bytes32(BigInteger("beb0b", 16)))

    /** Two people: one with live access and a signed agreement, one paused and unsigned. */
    fun load(s: StubServer) {
        if (s.people().principals.isNotEmpty()) return
        val ana = s.addPrincipal(ANA.pubkey, "Ana Lopez", "friend", listOf("chat"), "live")
        ana.signature = buildJsonObject { put("typed_name", "Ana Lopez"); put("signed_date", "2025-01-10"); put("version", AGREEMENT_VERSION); put("event_id", "seed") }
        s.addPrincipal(BEN.pubkey, "Ben Okafor", "developer", listOf("chat", "code"), "dormant")
    }
}
