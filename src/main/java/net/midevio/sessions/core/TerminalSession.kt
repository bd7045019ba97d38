package net.midevio.sessions.core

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

  private val _unlock = MutableStateFlow<Map<String, String>?>(null)

  /** Pending unlock request; null when there is none. */
  val unlockRequest: StateFlow<Map<String, String>?> = _unlock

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
    if (s != null && s.send(frame("raw", prompt)) && s.send(frame("keys", "Enter"))) return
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
        val pool = ConnectionPool(13)
        runSocket(
          api.http,
          api.wsUrl("/api/terminal/ws?session=$session&token=${token.token}&patch=1"),
          { ws ->
            socket.set(ws)
            _connected.value = true
          },
        ) { text ->
          attempt = 0
          trySend(text)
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
}
