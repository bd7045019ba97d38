/*
 * The server replacement's gates, questions and plans, notes, queues and account-manager
 * endpoints (stand-in for the app's server). Each keeps real state in the stub: gates wait until
 * answered or dismissed, a pending question or plan sits in its session's state frame until it is
 * answered, released or decided, notes keep their read flags, pools their round length, and the
 * account manager its session, login link and healer gate. Answers are checked against that state.
 */
package net.midevio.stubs

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A gate waiting on the owner. [photos] are (id, caption, can_approve) of a photo review. */
class StubGate(
    val id: String,
    val system: String,
    val headline: String,
    val question: String = "",
    val kind: String = "decision",
    val options: List<Pair<String, String>> = emptyList(),
    val facts: List<Pair<String, String>> = emptyList(),
    val photos: List<Triple<String, String, Boolean>> = emptyList(),
    val contract: Pair<String, String>? = null,
    val session: String? = null,
    val urgent: Boolean = false,
    val raisedMs: Long = System.currentTimeMillis(),
) {
    /** The hash of the contract as the owner saw it; a changed contract gets a new one. */
    var contractHash: String = contract?.let { "h" + (it.first + it.second).hashCode().toUInt().toString(16) } ?: ""

    fun json(base: String): JsonObject = buildJsonObject {
        put("id", id)
        put("system", system)
        put("system_label", system.replaceFirstChar { it.uppercase() })
        put("urgent", urgent)
        put("raised_ms", raisedMs)
        put("headline", headline)
        put("question", question)
        put("kind", kind)
        put("what_happened", "Raised by $system.")
        put("options", JsonArray(options.mapIndexed { i, (label, reason) ->
            buildJsonObject { put("id", "$id-o$i"); put("label", label); put("reason", reason); put("recommended", i == 0) }
        }))
        put("facts", JsonArray(facts.map { (l, v) -> buildJsonObject { put("label", l); put("value", v) } }))
        put("images", JsonArray(photos.map { (pid, caption, ok) ->
            buildJsonObject { put("id", pid); put("url", "$base/gates/$id/photos/$pid.png"); put("caption", caption); put("can_approve", ok) }
        }))
        contract?.let { (subject, body) ->
            put("contract", buildJsonObject {
                put("to", "ops@$system.example"); put("subject", subject); put("body", body); put("content_hash", contractHash)
            })
        }
        session?.let { put("session", it) }
    }
}

/** What the owner did at a gate: "answer" or "dismiss", with the body sent. */
class GateAnswer(val gate: String, val how: String, val body: JsonObject)

class GatesData {
    val gates = CopyOnWriteArrayList<StubGate>()
    val answers = CopyOnWriteArrayList<GateAnswer>()
}

/** A question or plan pending in [session]'s terminal. */
class StubQuestion(val id: String, val session: String, val kind: String, val questions: List<Pair<String, List<String>>>, val plan: String = "") {
    fun json(): JsonObject = buildJsonObject {
        put("id", id)
        put("tool", if (kind == "plan") "ExitPlanMode" else "AskUserQuestion")
        put("kind", kind)
        put("created_ms", System.currentTimeMillis() - 120_000)
        put("input", buildJsonObject {
            put("plan", plan)
            put("questions", JsonArray(questions.map { (q, opts) ->
                buildJsonObject {
                    put("question", q)
                    put("header", q.substringBefore(' '))
                    put("options", JsonArray(opts.map { buildJsonObject { put("label", it) } }))
                }
            }))
        })
    }
}

class QuestionsData {
    val pending = CopyOnWriteArrayList<StubQuestion>()
    /** Question id → how it ended: the answers, "released", or the plan decision. */
    val outcomes = java.util.concurrent.ConcurrentHashMap<String, JsonElement>()
}

class StubNote(val id: String, val title: String, val body: String, val atMs: Long, val session: String? = null, val link: String? = null, var read: Boolean = false)

class NotesData { val notes = CopyOnWriteArrayList<StubNote>() }

class StubPool(val pool: String, var roundMinutes: Int, var lastRoundAt: Instant?, var running: Int, val burstSlots: Int)

class StubTask(val id: String, val pool: String, val title: String, val priority: String, val createdAt: Instant, val ready: Boolean, val deferredUntil: Instant? = null, val reason: String? = null)

class QueuesData {
    val pools = CopyOnWriteArrayList<StubPool>()
    val tasks = CopyOnWriteArrayList<StubTask>()
}

class AccountMgrData {
    val accounts = mutableListOf("owner@example.com" to true, "spare@example.com" to false)
    @Volatile var loginUrl: String? = null
    @Volatile var exhausted: List<Pair<String, String>> = listOf("opus" to "2026-01-01T00:00:00Z")
    @Volatile var currentModel: String = "sonnet"
    /** The actions asked for, in order (wake-all with its model). */
    val actions = CopyOnWriteArrayList<String>()
}

fun StubState.gates(): GatesData = store("gates") { GatesData() }
fun StubState.questions(): QuestionsData = store("questions") { QuestionsData() }
fun StubState.notes(): NotesData = store("notes") { NotesData() }
fun StubState.queues(): QueuesData = store("queues") { QueuesData() }
fun StubState.accountMgr(): AccountMgrData = store("account-mgr") { AccountMgrData() }

/** The seed of these features: some gates, a question and a plan, notes, pools with tasks. */
fun seedGates(state: StubState) {
    val now = System.currentTimeMillis()
    state.gates().gates.addAll(listOf(
        StubGate("9a7e1c2d-0001", "villiers", "Send the quarterly invoice?", "Send it now or hold it?", urgent = true,
            options = listOf("Send now" to "It is due today", "Hold" to "Wait for the new rate"),
            facts = listOf("Amount" to "EUR 1,200.00", "Due" to "today"),
            contract = "Invoice Q3" to "Please find the invoice for Q3 attached.", session = "claude2", raisedMs = now - 3_600_000),
        StubGate("9a7e1c2d-0002", "mosaic", "Backups finished with warnings", kind = "action", raisedMs = now - 600_000),
        StubGate("9a7e1c2d-0003", "kestrel", "Three photos were blocked", "Which of them may be restored?", kind = "photo_review",
            photos = listOf(Triple("p1", "Hangar at dusk", true), Triple("p2", "Tail number close-up", true), Triple("p3", "Cockpit panel", false))),
    ))
    state.questions().pending.addAll(listOf(
        StubQuestion("q-claude2-1", "claude2", "question", listOf("Which branch should the release notes cover?" to listOf("main", "next"))),
        StubQuestion("q-claude1-1", "claude1", "plan", emptyList(), "1. Split the list into panes\n2. Keep the sort order\n3. Add tests"),
    ))
    state.notes().notes.addAll(listOf(
        StubNote("n1", "Deploy finished", "web-3 is live", now - 60_000, session = "claude1"),
        StubNote("n2", "Disk at 91%", "heal-disk-check is on it", now - 3_600_000),
        StubNote("n3", "Weekly report", "Sent to the team", now - 2 * 86_400_000L, read = true),
    ))
    val t = Instant.now()
    state.queues().pools.addAll(listOf(
        StubPool("heal", 5, t.minusSeconds(120), 1, 2),
        StubPool("build", 10, t.minusSeconds(300), 0, 1),
        StubPool("idle", 15, t.minusSeconds(60), 0, 1),
    ))
    state.queues().tasks.addAll(listOf(
        StubTask("t-001-disk", "heal", "Free space on web-3", "HIGH", t.minusSeconds(900), ready = true),
        StubTask("t-002-cert", "heal", "Renew the mail certificate", "NORMAL", t.minusSeconds(3_000), ready = false,
            deferredUntil = t.plusSeconds(1_800), reason = "waiting for DNS"),
        StubTask("t-003-apk", "build", "Build the release APK", "CRITICAL", t.minusSeconds(200), ready = true),
    ))
}

fun installGates(s: StubServer) {
    val state = s.state
    seedGates(state)
    // The pending questions show in the state frame, keyed by session.
    state.frameExtras["questions"] = { JsonObject(state.questions().pending.associate { it.session to it.json() }) }

    // ── Gates ──
    s.route("GET", "/api/gates") { _ ->
        json(buildJsonObject { put("gates", JsonArray(state.gates().gates.map { it.json(s.baseUrl) })) })
    }

    // A photo under review: a plain placeholder, one solid colour per photo.
    s.route("GET", "/gates/{id}/photos/{photo}", auth = false) { call ->
        val photo = call.param("photo").removeSuffix(".png")
        val img = java.awt.image.BufferedImage(96, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color(0x40 + (photo.hashCode() and 0x7f), 0x60, 0x90)
        g.fillRect(0, 0, 96, 64)
        g.dispose()
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(img, "png", out)
        okhttp3.mockwebserver.MockResponse().addHeader("Content-Type", "image/png").setBody(okio.Buffer().write(out.toByteArray()))
    }

    s.route("POST", "/api/gates/{id}/answer") { call ->
        val data = state.gates()
        val gate = data.gates.firstOrNull { it.id == call.param("id") } ?: throw Halt(404, "no_such_gate")
        val body = call.json
        val choice = body.str("choice")
        val text = body.str("text")
        val decisions = (body["photo_decisions"] as? JsonArray)?.map { it.jsonObject }
        if (choice != null) {
            val i = gate.options.indexOfFirst { it.first == choice }
            if (i < 0) throw Halt(422, "no option $choice")
            body.str("option_id")?.let { if (it != "${gate.id}-o$i") throw Halt(422, "option id does not match") }
        }
        if (gate.contract != null && choice != null && body.str("content_hash") != gate.contractHash) {
            throw Halt(409, "the contract changed since it was shown")
        }
        if (decisions != null) {
            val ids = gate.photos.map { it.first }
            if (decisions.map { it.str("id") }.toSet() != ids.toSet()) throw Halt(422, "one decision per photo")
            for (d in decisions) {
                val photo = gate.photos.first { it.first == d.str("id") }
                when (d.str("decision")) {
                    "approve" -> if (!photo.third) throw Halt(422, "photo ${photo.first} cannot be approved")
                    "decline" -> {}
                    else -> throw Halt(422, "bad decision")
                }
            }
        }
        if (choice == null && text == null && decisions == null && gate.kind == "decision") throw Halt(422, "nothing to answer")
        data.gates.remove(gate)
        data.answers.add(GateAnswer(gate.id, "answer", body))
        json(buildJsonObject { put("ok", true); put("status", "recorded") })
    }

    s.route("POST", "/api/gates/{id}/dismiss") { call ->
        val data = state.gates()
        val gate = data.gates.firstOrNull { it.id == call.param("id") } ?: throw Halt(404, "no_such_gate")
        data.gates.remove(gate)
        data.answers.add(GateAnswer(gate.id, "dismiss", call.json))
        json(buildJsonObject { put("ok", true); put("status", "dismissed") })
    }

    // Talk it through: the gate's own session when it has one, else a new session for it.
    s.route("POST", "/api/gates/{id}/session") { call ->
        val gate = state.gates().gates.firstOrNull { it.id == call.param("id") } ?: throw Halt(404, "no_such_gate")
        val existing = gate.session?.let { state.session(it) }
        val name = existing?.name ?: ("gate-" + gate.id.takeLast(4))
        if (existing == null && state.session(name) == null) {
            state.sessions.add(StubSession(name, label = "Talk: ${gate.headline}", activity = "working", lastSent = System.currentTimeMillis()))
            state.changed()
        }
        json(buildJsonObject { put("ok", true); put("session", name); put("already_open", existing != null) })
    }

    // ── Questions and plans ──
    fun pending(call: Call): StubQuestion =
        state.questions().pending.firstOrNull { it.id == call.param("id") } ?: throw Halt(404, "no_such_question")

    fun settle(q: StubQuestion, outcome: JsonElement) {
        state.questions().pending.remove(q)
        state.questions().outcomes[q.id] = outcome
        state.changed()
    }

    s.route("POST", "/api/questions/{id}/answer") { call ->
        val q = pending(call)
        if (q.kind == "plan") throw Halt(409, "a plan is decided, not answered")
        val answers = call.json["answers"] as? JsonObject ?: throw Halt(400, "missing_answers")
        // Every question needs an answer: a picked option or typed text.
        for ((question, _) in q.questions) {
            answers.str(question)?.takeIf { it.isNotBlank() } ?: throw Halt(422, "no answer to: $question")
        }
        settle(q, answers)
        ok()
    }

    s.route("POST", "/api/questions/{id}/release") { call ->
        settle(pending(call), JsonPrimitive("released"))
        ok()
    }

    s.route("POST", "/api/questions/{id}/decide") { call ->
        val q = pending(call)
        if (q.kind != "plan") throw Halt(409, "not a plan")
        val approve = call.json["approve"]?.jsonPrimitive?.booleanOrNull ?: throw Halt(400, "missing_approve")
        val feedback = call.json.str("feedback").orEmpty()
        if (!approve && feedback.isBlank()) throw Halt(422, "a revision needs feedback")
        settle(q, buildJsonObject { put("approve", approve); put("feedback", feedback) })
        ok()
    }

    // ── Notes ──
    fun unread() = state.notes().notes.count { !it.read }

    s.route("GET", "/api/notifications") { _ ->
        json(buildJsonObject {
            put("notifications", JsonArray(state.notes().notes.sortedByDescending { it.atMs }.map { n ->
                buildJsonObject {
                    put("id", n.id); put("source", "fleet"); put("title", n.title); put("body", n.body)
                    put("at_ms", n.atMs); put("created_ms", n.atMs); put("read", n.read)
                    n.session?.let { put("session", it) }
                    n.link?.let { put("link", it) }
                }
            }))
            put("unread", unread())
        })
    }

    s.route("POST", "/api/notifications/read") { call ->
        val ids = (call.json["ids"] as? JsonArray)?.map { it.jsonPrimitive.content }?.toSet() ?: throw Halt(400, "missing_ids")
        var changed = 0
        for (n in state.notes().notes) if (n.id in ids && !n.read) { n.read = true; changed++ }
        json(buildJsonObject { put("ok", true); put("changed", changed); put("unread", unread()) })
    }

    // ── Queues ──
    fun poolJson(p: StubPool): JsonObject {
        val tasks = state.queues().tasks.filter { it.pool == p.pool }
        val now = Instant.now()
        val ready = tasks.filter { it.ready && (it.deferredUntil == null || !it.deferredUntil.isAfter(now)) }
        return buildJsonObject {
            put("pool", p.pool)
            put("ready", ready.size)
            put("running", p.running)
            put("parked", tasks.size - ready.size)
            put("burst_slots", p.burstSlots)
            put("round_minutes", p.roundMinutes)
            p.lastRoundAt?.let {
                put("last_round_at", it.toString())
                put("next_round_at", it.plusSeconds(p.roundMinutes * 60L).toString())
            }
            ready.minByOrNull { it.createdAt }?.let { put("oldest_ready_at", it.createdAt.toString()) }
        }
    }

    s.route("GET", "/api/queues") { _ ->
        val q = state.queues()
        json(buildJsonObject {
            put("now", Instant.now().toString())
            put("pools", JsonArray(q.pools.map { poolJson(it) }))
            put("tasks", JsonArray(q.tasks.map { t ->
                buildJsonObject {
                    put("id", t.id); put("pool", t.pool); put("system", "fleet"); put("title", t.title)
                    put("priority", t.priority); put("created_at", t.createdAt.toString()); put("ready", t.ready)
                    t.deferredUntil?.let { put("deferred_until", it.toString()) }
                    t.reason?.let { put("deferred_reason", it) }
                    put("description", "${t.title} (${t.pool})")
                }
            }))
        })
    }

    s.route("PATCH", "/api/queues/pools/{pool}") { call ->
        val pool = state.queues().pools.firstOrNull { it.pool == call.param("pool") } ?: throw Halt(404, "no_such_pool")
        val minutes = call.json["round_minutes"]?.jsonPrimitive?.intOrNull ?: throw Halt(400, "missing_round_minutes")
        if (minutes !in 1..24 * 60) throw Halt(422, "round must be 1 to 1440 minutes")
        pool.roundMinutes = minutes
        json(poolJson(pool))
    }

    // ── Account manager ──
    fun accountState(): JsonObject {
        val a = state.accountMgr()
        return buildJsonObject {
            put("accounts", JsonArray(a.accounts.map { (email, current) -> buildJsonObject { put("email", email); put("isCurrent", current) } }))
            a.loginUrl?.let { put("loginUrl", it) }
            put("currentModel", a.currentModel)
            put("healerGate", buildJsonObject {
                put("anyExhausted", a.exhausted.isNotEmpty())
                put("gated", JsonArray(a.exhausted.map { (m, until) -> buildJsonObject { put("model", m); put("exhausted_until", until) } }))
            })
        }
    }

    s.route("GET", "/api/account-mgr") { _ -> json(accountState()) }

    s.route("POST", "/api/account-mgr/action") { call ->
        val a = state.accountMgr()
        val action = call.json.str("action") ?: throw Halt(400, "missing_action")
        val model = call.json.str("model")
        when (action) {
            "ensure-session" -> if (state.session("account-mgr") == null) {
                state.sessions.add(StubSession("account-mgr", activity = "idle", generation = 1))
                state.changed()
            }
            "reset-session" -> {
                val old = state.session("account-mgr")
                state.sessions.remove(old)
                state.sessions.add(StubSession("account-mgr", activity = "idle", generation = (old?.generation ?: 0) + 1))
                state.changed()
            }
            "send-login" -> a.loginUrl = s.baseUrl + "/oauth/start?account=" + a.accounts.first { it.second }.first
            "resume-healer" -> a.exhausted = emptyList()
            "wake-all" -> {
                // Every idle session of the fleet is woken.
                state.sessions.filter { it.activity == "idle" && it.name != "account-mgr" }.forEach { it.activity = "working" }
                state.changed()
            }
            else -> throw Halt(400, "unknown_action")
        }
        a.actions.add(if (model != null) "$action $model" else action)
        json(buildJsonObject { put("ok", true); put("action", action) })
    }
}
