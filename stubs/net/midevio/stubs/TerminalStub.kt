/*
 * The server replacement's terminal (stand-in for a session's terminal behind the app's server):
 * a small shell-like screen per session that shows typed keys on its prompt line, answers a
 * submitted line, records resizes and pages of scrollback asked for; the terminal token, the
 * terminal WebSocket (JSON frames: an `init` snapshot, then `patch`es), the REST fallback for keys
 * and sends, and sealed mode: a session sealed with a key pair takes and gives only
 * `{"type":"sealed","n","ct"}` frames of the project's RescueE2e channel.
 */
package net.midevio.stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import net.midevio.sessions.core.RescueE2e
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private const val ESC = "\u001b"

/** The agent end of a sealed terminal: it sends with [send] and opens with [recv]. */
class StubSeal(val send: ByteArray, val recv: ByteArray) {
    var sendN = 0L
    var recvN = 0L
}

/** A session's terminal: its lines, the line being typed, and what it was asked. */
class StubTerminal(val session: String) {
    val history = CopyOnWriteArrayList<String>()
    var input = StringBuilder()
    var cols = 80
    var rows = 24
    var pages = 0

    /** Every frame the terminal took, decoded ("keys Enter", "raw ls", "resize 100x30", ...). */
    val received = CopyOnWriteArrayList<String>()
    val sockets = CopyOnWriteArrayList<WebSocket>()
    private val last = ConcurrentHashMap<WebSocket, List<String>>()
    @Volatile var seal: StubSeal? = null

    init {
        history.add("$ESC[1;36m$session$ESC[0m terminal · $ESC[32mready$ESC[0m")
    }

    /** The screen: the last rows (plus any pages of scrollback asked for), then the prompt line. */
    @Synchronized
    fun screen(): String {
        val shown = history.takeLast(rows - 1 + pages * rows)
        return (shown + "$ESC[32m$$ESC[0m $input").joinToString("\n")
    }

    @Synchronized
    fun key(name: String) {
        when (name) {
            "Enter" -> submit()
            "Escape" -> input.setLength(0)
            "Tab" -> input.append("  ")
            "Up", "Down" -> history.add("$ESC[2m($name)$ESC[0m")
            else -> input.append(name)
        }
    }

    @Synchronized
    fun raw(text: String) {
        input.append(text)
    }

    @Synchronized
    fun submit() {
        val line = input.toString()
        history.add("$ESC[32m$$ESC[0m $line")
        if (line.isNotBlank()) history.add("$ESC[33mran:$ESC[0m $line")
        input.setLength(0)
    }

    @Synchronized
    fun resize(c: Int, r: Int) {
        cols = c
        rows = r.coerceAtLeast(2)
        history.add("$ESC[2mresized to ${c}x$r$ESC[0m")
    }

    /** One inbound frame, opened when sealed; anything that does not open is dropped. */
    fun take(text: String) {
        val o = open(text) ?: return
        when (o.str("type")) {
            "keys" -> { val d = o.str("data") ?: return; received.add("keys $d"); key(d) }
            "raw" -> { val d = o.str("data") ?: return; received.add("raw $d"); raw(d) }
            "resize" -> {
                val c = o["cols"]?.jsonPrimitive?.intOrNull ?: return
                val r = o["rows"]?.jsonPrimitive?.intOrNull ?: return
                received.add("resize ${c}x$r")
                resize(c, r)
            }
            "earlier" -> { received.add("earlier"); synchronized(this) { pages++ } }
            else -> return
        }
        broadcast()
    }

    private fun open(text: String): JsonObject? {
        val o = runCatching { StubJson.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        val s = seal ?: return o
        if (o.str("type") != "sealed") return null
        val n = o["n"]?.jsonPrimitive?.longOrNull ?: return null
        val plain = synchronized(s) {
            if (n <= s.recvN) return null
            val ct = Base64.getDecoder().decode(o.str("ct") ?: return null)
            runCatching { RescueE2e.Channel.cipher(Cipher.DECRYPT_MODE, n, s.recv).doFinal(ct) }.getOrNull()
                ?.also { s.recvN = n } ?: return null
        }
        return runCatching { StubJson.parseToJsonElement(String(plain)).jsonObject }.getOrNull()
    }

    private fun seal(frame: String): String {
        val s = seal ?: return frame
        return synchronized(s) {
            s.sendN++
            val ct = RescueE2e.Channel.cipher(Cipher.ENCRYPT_MODE, s.sendN, s.send).doFinal(frame.toByteArray())
            buildJsonObject { put("type", "sealed"); put("n", s.sendN); put("ct", Base64.getEncoder().encodeToString(ct)) }.toString()
        }
    }

    /** Sends [ws] its first snapshot. */
    fun attach(ws: WebSocket) {
        sockets.add(ws)
        val lines = screen().split('\n')
        last[ws] = lines
        ws.send(seal(buildJsonObject { put("type", "init"); put("data", b64(lines.joinToString("\n"))) }.toString()))
    }

    fun detach(ws: WebSocket) {
        sockets.remove(ws)
        last.remove(ws)
    }

    /**
     * Sends each socket what changed since its last screen: a patch keeping the lines both share
     * at the top and adding the rest, with the SHA-256 of the result.
     */
    fun broadcast() {
        val now = screen()
        val lines = now.split('\n')
        for (ws in sockets) {
            val before = last[ws] ?: continue
            var keep = 0
            while (keep < before.size && keep < lines.size && before[keep] == lines[keep]) keep++
            val added = lines.drop(keep)
            val frame = buildJsonObject {
                put("type", "patch")
                put("drop", 0)
                put("keep", keep)
                put("add", added.size)
                put("data", b64(added.joinToString("\n")))
                put("hash", sha256Hex(now))
            }
            last[ws] = lines
            if (!ws.send(seal(frame.toString()))) detach(ws)
        }
    }
}

private fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())

private fun sha256Hex(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** The terminal of a session of [state] (made on first use). */
fun StubState.terminal(session: String): StubTerminal =
    store<ConcurrentHashMap<String, StubTerminal>>("terminal") { ConcurrentHashMap() }.getOrPut(session) { StubTerminal(session) }

fun installTerminal(s: StubServer) {
    val state = s.state

    // A session's terminal, or one set up under that name without a session (a rescued host's).
    fun terminalOf(name: String?): StubTerminal {
        val n = name ?: throw Halt(400, "missing_session")
        return state.session(n)?.let { state.terminal(it.name) }
            ?: state.store<ConcurrentHashMap<String, StubTerminal>>("terminal") { ConcurrentHashMap() }[n]
            ?: throw Halt(404, "no_such_session")
    }

    // A one-use socket token for the caller, with the screen as it stands (none when sealed).
    s.route("POST", "/api/terminal-token") { call ->
        val term = terminalOf(call.json.str("session"))
        val token = newToken()
        state.tokens[token] = Grant(call.pubkey!!, System.currentTimeMillis() / 1000 + 60)
        json(buildJsonObject {
            put("token", token)
            put("snapshot", if (term.seal == null) term.screen() else "")
        })
    }

    s.route("GET", "/api/terminal/ws") { call ->
        val term = terminalOf(call.query("session"))
        state.tokens.remove(call.query("token"))
        call.socket(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = term.attach(webSocket)
            override fun onMessage(webSocket: WebSocket, text: String) = term.take(text)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                term.detach(webSocket)
                webSocket.close(code, null)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = term.detach(webSocket)
        })
    }

    // REST fallback of plain sessions.
    s.route("POST", "/api/sessions/keys") { call ->
        val term = terminalOf(call.json.str("session"))
        val key = call.json.str("key") ?: throw Halt(400, "missing_key")
        if (term.seal != null) throw Halt(409, "sealed")
        term.received.add("rest keys $key")
        term.key(key)
        term.broadcast()
        ok()
    }

    s.route("POST", "/api/sessions/send") { call ->
        val term = terminalOf(call.json.str("session"))
        val prompt = call.json.str("prompt") ?: throw Halt(400, "missing_prompt")
        if (term.seal != null) throw Halt(409, "sealed")
        term.received.add("rest send $prompt")
        term.raw(prompt)
        term.submit()
        term.broadcast()
        ok()
    }
}
