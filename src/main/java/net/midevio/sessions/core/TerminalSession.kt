package net.midevio.sessions.core

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import net.midevio.kit.core.BackoffPolicy
import net.midevio.kit.core.runSocket
import okhttp3.ConnectionPool
import okhttp3.WebSocket

class TerminalSession(private val api: SessionsApi, private val session: String,
                      private val sealed: RescueE2e.Channel?) {
  private val socket = AtomicReference<okhttp3.WebSocket?>(null)

  private val _connected = MutableStateFlow(false)

  /** Whether the terminal websocket is up. */
  val connected: StateFlow<Boolean> = _connected

  private val _unlock = MutableStateFlow<DiskUnlockRequest?>(null)

  /** Pending unlock request; null when there is none. */
  val unlockRequest: StateFlow<DiskUnlockRequest?> = _unlock

  private fun frame(type: String, data: String): String =
    wire(buildJsonObject { put("type", type); put("data", data) }.toString())

  /** Wraps a frame in an encrypted envelope when the channel is sealed; plain frames pass through. */
  private fun wire(json: String): String {
    val s = sealed ?: return json
    val bytes = json.toByteArray(Charsets.UTF_8)
    // Incrementing and encrypting under one lock gives each frame its own number even when key,
    // submit and resize run concurrently; the number travels as "n" beside the ciphertext.
    return synchronized(s) {
      s.sendN++
      val ct = Base64.getEncoder().encodeToString(
        RescueE2e.Channel.cipher(Cipher.ENCRYPT_MODE, s.sendN, s.send).doFinal(bytes))
      buildJsonObject { put("type", "sealed"); put("n", s.sendN); put("ct", ct) }.toString()
    }
  }

  suspend fun key(name: String) {
    val s = socket.get()
    // send returns false once the socket is closing or its queue is full; plain sessions then fall
    // back to REST.
    if (s != null && s.send(frame("keys", name))) return
    // The REST body would carry the key name unencrypted.
    if (sealed != null) throw IllegalStateException("Not connected to the server.")
    api.request("POST", "/api/sessions/keys",
      buildJsonObject { put("session", session); put("key", name) })
  }

  /** Sends the text as a raw frame followed by Enter, or through the REST endpoint without a socket. */
  suspend fun submit(prompt: String) {
    val s = socket.get()
    if (s != null && s.send(frame("raw", prompt))) {
      // The text is already queued; only Enter still has to go, by socket or REST.
      if (!s.send(frame("keys", "Enter"))) key("Enter")
      return
    }
    // Sealed channels have no REST fallback.
    if (sealed != null) throw IllegalStateException("Not connected to the server.")
    api.request("POST", "/api/sessions/send",
      buildJsonObject { put("session", session); put("prompt", prompt) })
  }

  /**
   * Without a socket the resize is dropped.
   */
  fun resize(cols: Int, rows: Int) {
    socket.get()?.send(wire(JsonObject(mapOf(
      "type" to JsonPrimitive("resize"),
      "cols" to JsonPrimitive(cols),
      "rows" to JsonPrimitive(rows),
    )).toString()))
  }

  /**
   * Streams terminal screens, reconnecting with backoff while the collector is active. Every end of
   * a socket attempt clears `socket` and drops `connected`.
   */
  fun screens(): Flow<String> = channelFlow {
    var attempt = 0
    while (isActive) {
      val code = try {
        val token = api.terminalToken(session)
        // Plain sessions paint the token's snapshot before the socket opens.
        if (sealed == null && token.snapshot.isNotEmpty()) trySend(token.snapshot)
        val pool = ScreenText()
        runSocket(
          api.http,
          api.wsUrl("/api/terminal/ws?session=$session&token=${token.token}&patch=1"),
          { ws ->
            socket.set(ws)
            _connected.value = true
          },
        ) { text ->
          val screen = open(text, pool) ?: return@runSocket
          attempt = 0
          trySend(screen)
        }
      } catch (e: CancellationException) {
        // Rethrown so cancelling the collector ends the loop instead of counting as a failed
        // attempt.
        throw e
      } catch (_: Exception) {
        // Connection failures are retried below with backoff.
        -1
      } finally {
        // Cleared on every exit so key and submit never write to a finished socket.
        socket.set(null)
        _connected.value = false
      }
      // Post-increment: the first retry uses attempt 0.
      delay(BackoffPolicy.EXPONENTIAL.delayFor(code, attempt++))
    }
  }

  /** The screens as a flow, for callers that read it as a property. */
  val screens: Flow<String> get() = screens()

  /** The screen text as it stands after the frames applied so far on one socket. */
  private class ScreenText { var text: String? = null }

  /**
   * One inbound frame to the screen it yields, or null when it yields none. On a sealed channel
   * only `sealed` frames that open under a newer counter count; an opened `unlock_request` becomes
   * [unlockRequest]. `init`/`snapshot` carry the whole screen (base64), `patch` drops lines from
   * the top of the last screen, keeps the next ones and appends its own, checked against the
   * SHA-256 of the result when a hash came; a patch that does not apply closes the socket, so the
   * reconnect starts from a fresh snapshot.
   */
  private fun open(data: String, pool: ScreenText): String? {
    val raw = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull()
    val sealed = sealed
    // On a sealed channel only frames that decrypt with a newer counter are accepted
    val msg: JsonObject? = if (sealed == null) raw else if (raw == null) null else {
      val opened: ByteArray? = synchronized(sealed) {
        if (raw["type"]?.jsonPrimitive?.contentOrNull != "sealed") return@synchronized null
        val n = raw["n"]?.jsonPrimitive?.longOrNull ?: return@synchronized null
        if (n <= sealed.recvN) return@synchronized null
        val box = raw["ct"]?.jsonPrimitive?.contentOrNull ?: return@synchronized null
        val boxBytes = runCatching { Base64.getDecoder().decode(box) }.getOrNull()
          ?: return@synchronized null
        val plain = runCatching { RescueE2e.Channel.cipher(Cipher.DECRYPT_MODE, n, sealed.recv).doFinal(boxBytes) }
          .getOrNull() ?: return@synchronized null
        sealed.recvN = n
        plain
      }
      if (opened != null) {
        runCatching { json.parseToJsonElement(String(opened, Charsets.UTF_8)).jsonObject }.getOrNull()
      } else null
    }
    val type = msg?.get("type")?.jsonPrimitive?.contentOrNull
    if (sealed != null && msg != null && type == "unlock_request") {
      val request: DiskUnlockRequest? = run {
        val encoded = msg["sealed"]?.jsonPrimitive?.contentOrNull
        val blob = if (encoded != null) {
          runCatching { Base64.getDecoder().decode(encoded) }.getOrNull() ?: return@run null
        } else null
        if (blob != null &&
          !String(blob, 0, minOf(blob.size, 21), Charsets.US_ASCII).startsWith("age-encryption.org/v1")
        ) return@run null
        val host = (msg["hostname"]?.jsonPrimitive?.contentOrNull ?: "").take(253)
        val device = (msg["device"]?.jsonPrimitive?.contentOrNull ?: "").take(128)
        DiskUnlockRequest(host, device, blob)
      }
      if (request != null) _unlock.value = request
    }
    val snap = msg?.get("data")?.jsonPrimitive?.contentOrNull ?: return null
    return when (type) {
      "init", "snapshot" -> String(Base64.getDecoder().decode(snap), Charsets.UTF_8).also { pool.text = it }
      "patch" -> {
        val left = msg["drop"]?.jsonPrimitive?.intOrNull ?: -1
        val keep = msg["keep"]?.jsonPrimitive?.intOrNull ?: -1
        val right = msg["add"]?.jsonPrimitive?.intOrNull ?: -1
        val fresh = String(Base64.getDecoder().decode(snap), Charsets.UTF_8)
        val expect = msg["hash"]?.jsonPrimitive?.contentOrNull
        val lines = pool.text?.split('\n')
        // Keep a slice of the previous text, append the new lines and check the hash if one came
        val joined = if (lines == null || left < 0 || keep < 0 || right < 0 || left + keep > lines.size) null else {
          val added = if (right == 0) emptyList() else fresh.split('\n')
          if (added.size != right) null
          else (lines.subList(left, left + keep) + added).joinToString("\n")
        }
        if (joined != null && (expect == null || sha256Hex(joined) == expect)) {
          pool.text = joined
          joined
        } else {
          socket.get()?.close(1000, "resync")
          null
        }
      }
      else -> null
    }
  }

  private fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  /** Asks the server for a page of scrollback above the screen; without a socket it is dropped. */
  fun loadEarlier() {
    socket.get()?.send(wire(buildJsonObject { put("type", "earlier") }.toString()))
  }

  /** Sends a key by name, as the key bar does. */
  suspend fun sendInput(key: String) = key(key)
}
