/*
 * The server replacement (stand-in for the app's one server) that the tests and the app's start
 * run against on 127.0.0.1. It holds real state (StubState: keys, tokens, sessions, what it was
 * asked) and computes every answer from its input. Built on okhttp's MockWebServer: one Dispatcher
 * routes every request through the route table below; WebSockets use MockWebServer's upgrade.
 *
 * How to add routes (other features, in files of their own under stubs/net/midevio/stubs/):
 *  1. Write `fun installGates(s: StubServer) { s.route("POST", "/api/gates/{id}/answer") { call -> ... } }`
 *     in e.g. stubs/net/midevio/stubs/GatesStub.kt. A handler gets a [Call] (method, path
 *     parameters `call.param("id")`, `call.query("x")`, `call.json`, `call.pubkey` of the signed-in
 *     key) and returns a MockResponse: `json(obj)`, `ok()`, `error(404, "no_such_gate")`, or a
 *     WebSocket via `call.socket(...)`. Throw `Halt(code, "error_text")` to refuse.
 *  2. Add one line with your function to [FEATURES] below. That is the only edit of this file.
 *  Routes need a session token (`x-session-token`, or `?token=` for sockets) unless declared with
 *  `auth = false`. Per-feature state goes into `s.state.store("gates") { GatesData() }`, or into
 *  the per-session `StubSession.extras`. Call `s.state.changed()` after changing anything the
 *  state frame shows, so open state sockets get a fresh frame. `s.state.asked` records the calls
 *  of stand-ins (servers that command other machines) for tests to read.
 *
 * Start it with `StubServer.start()`: it listens on 127.0.0.1 and points the app at itself
 * (system property `sessions.server`, read by ServerConfig.baseUrl).
 */
package net.midevio.stubs

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Every feature's route installer, in one place: one line each. */
val FEATURES: List<(StubServer) -> Unit> = listOf(
    ::installCore,
    ::installVoice,
    ::installAmber,
    ::installApp,
    ::installSessionActions,
    ::installChat, ::installTerminal,
    ::installRescue,
    ::installRestoreFeed,
    ::installPeople,
    ::installGates,
    ::installSign,
)

/** A refusal: answered as `{"error": error}` with this status. */
class Halt(val code: Int, val error: String) : RuntimeException(error)

val StubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

fun json(body: JsonElement, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).addHeader("Content-Type", "application/json").setBody(body.toString())

fun ok(): MockResponse = json(buildJsonObject { put("ok", true) })

fun error(code: Int, error: String): MockResponse = json(buildJsonObject { put("error", error) }, code)

/** One request as a handler sees it. */
class Call(val server: StubServer, val request: RecordedRequest, private val params: Map<String, String>) {
    val method: String = request.method ?: "GET"
    val url: HttpUrl = request.requestUrl!!
    val path: String = url.encodedPath

    /** The request body as text (read once). */
    val body: String by lazy { request.body.readUtf8() }

    /** The body as a JSON object; a body that is not one is refused with 400. */
    val json: JsonObject by lazy {
        runCatching { StubJson.parseToJsonElement(body).jsonObject }.getOrElse { throw Halt(400, "bad_json") }
    }

    fun param(name: String): String = params[name] ?: throw Halt(400, "missing_$name")
    fun query(name: String): String? = url.queryParameter(name)
    fun header(name: String): String? = request.getHeader(name)

    /** The signed-in pubkey behind this call's session token (while it lasts), or null. */
    val pubkey: String?
        get() = server.state.tokens[header("x-session-token") ?: query("token") ?: ""]
            ?.takeIf { it.expiresAt >= System.currentTimeMillis() / 1000 }?.pubkey

    /** Answers with a WebSocket whose server side [listener] drives. */
    fun socket(listener: WebSocketListener): MockResponse = MockResponse().withWebSocketUpgrade(listener)
}

class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (Call) -> MockResponse) {
    fun match(method: String, path: String): Map<String, String>? {
        if (method != this.method) return null
        val segs = path.trim('/').split('/')
        if (segs.size != parts.size) return null
        val params = HashMap<String, String>()
        for ((i, p) in parts.withIndex()) {
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = segs[i]
            else if (p != segs[i]) return null
        }
        return params
    }
}

class StubServer {
    val state = StubState()
    private val routes = CopyOnWriteArrayList<Route>()
    private val web = MockWebServer()

    /** Adds a route; `{name}` segments of [path] match any one segment. */
    fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> MockResponse) {
        routes.add(Route(method, path.trim('/').split('/'), auth, handler))
    }

    /** The server's base URL, without a trailing slash: what the app's ServerConfig reads. */
    val baseUrl: String get() = web.url("/").toString().trimEnd('/')

    fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "bad_request")
        val method = request.method ?: "GET"
        for (r in routes) {
            val params = r.match(method, url.encodedPath) ?: continue
            val call = Call(this, request, params)
            return try {
                if (r.auth && call.pubkey == null) throw Halt(401, "unauthorised")
                r.handler(call)
            } catch (h: Halt) {
                error(h.code, h.error)
            } catch (e: Exception) {
                error(500, e.toString())
            }
        }
        return error(404, "not_found")
    }

    fun start(): StubServer {
        FEATURES.forEach { it(this) }
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = this@StubServer.dispatch(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("sessions.server", baseUrl)
        return this
    }

    fun shutdown() {
        state.stop()
        web.shutdown()
    }

    companion object {
        /** A started server with the seed loaded (see Seed.kt). */
        fun start(): StubServer = StubServer().also { Seed.load(it.state) }.start()
    }
}

/** A session token's holder. */
class Grant(val pubkey: String, val expiresAt: Long)

/** The server's state: who may sign in, the tokens it issued, the sessions, and what it was asked. */
class StubState {
    /** Hex pubkeys allowed to sign in. */
    val allowed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Session tokens and state-socket tokens → their holder. */
    val tokens = ConcurrentHashMap<String, Grant>()

    val sessions = CopyOnWriteArrayList<StubSession>()
    @Volatile var focus: String? = null
    @Volatile var defaultModel: String? = "sonnet"
    @Volatile var prefs: JsonObject = buildJsonObject {}

    /** What the stand-ins were asked: "METHOD path body", in order. */
    val asked = CopyOnWriteArrayList<String>()

    /** Open state sockets, each sent a fresh frame on [changed] and every 2 s (as the server does). */
    val sockets = CopyOnWriteArrayList<WebSocket>()

    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-state").apply { isDaemon = true } }
        .also { it.scheduleAtFixedRate({ if (sockets.isNotEmpty()) changed() }, 2, 2, TimeUnit.SECONDS) }

    fun stop() {
        ticker.shutdownNow()
        // A socket whose upgrade has not finished has nothing to cancel yet.
        sockets.forEach { runCatching { it.cancel() } }
    }

    private val stores = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> store(key: String, init: () -> T): T = stores.getOrPut(key, init) as T

    fun allow(pubkeyHex: String) { allowed.add(pubkeyHex.lowercase()) }

    fun session(name: String): StubSession? = sessions.firstOrNull { it.name == name }

    /** Sends the current frame to every open state socket. */
    fun changed() {
        val frame = stateFrame().toString()
        for (ws in sockets) if (!ws.send(frame)) sockets.remove(ws)
    }

    /** The state frame, as the state socket sends it. */
    fun stateFrame(): JsonObject = buildJsonObject {
        put("type", "state")
        val now = System.currentTimeMillis()
        put("ts", now)
        put("generated_ms", now)
        put("sessions", JsonArray(sessions.map { it.entry() }))
        put("labels", JsonObject(sessions.filter { it.label != null }.associate { it.name to JsonPrimitive(it.label) }))
        put("activity", JsonObject(sessions.associate { it.name to JsonPrimitive(it.activity) }))
        put("lastSent", JsonObject(sessions.associate { it.name to JsonPrimitive(it.lastSent) }))
        focus?.let { put("focus", it) }
        put("models", JsonObject(sessions.filter { it.model != null }.associate { it.name to JsonPrimitive(it.model) }))
        defaultModel?.let { put("defaultModel", it) }
        for ((k, v) in frameExtras) put(k, v())
    }

    /** Further fields of the state frame, added by features (e.g. "questions", "task_sessions"). */
    val frameExtras = ConcurrentHashMap<String, () -> JsonElement>()
}

/** One session on the server. */
class StubSession(
    val name: String,
    var label: String? = null,
    var activity: String = "idle",
    var lastSent: Long = 0,
    var model: String? = null,
    val harness: String = "CL",
    val created: String = "",
    val generation: Long? = null,
    val isHerdr: Boolean = false,
    val origin: String? = null,
    var rateLimited: Boolean = false,
    var loginUrl: String? = null,
) {
    /** Per-feature data of this session (chat messages, terminal screen, ...). */
    val extras = ConcurrentHashMap<String, Any>()

    /** The session's entry in the list and in state frames. */
    fun entry(): JsonObject = buildJsonObject {
        put("name", name)
        put("created", created)
        put("harness", harness)
        put("isHerdr", isHerdr)
        origin?.let { put("origin", it) }
        put("rateLimited", rateLimited)
        loginUrl?.let { put("loginUrl", it) }
        generation?.let { put("generation", it) }
    }
}

/** Server side of the state socket: sends a frame on open and on every change. */
internal class StateSocket(private val state: StubState) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        state.sockets.add(webSocket)
        webSocket.send(state.stateFrame().toString())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        state.sockets.remove(webSocket)
        webSocket.close(code, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        state.sockets.remove(webSocket)
    }
}
