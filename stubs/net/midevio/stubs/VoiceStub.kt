/*
 * The server replacement's voice endpoints (stand-in for the app's server): the presigned upload
 * (presign, the upload target, the public object and its removal), the voice launch (a new
 * session from the recording's transcript) and the transcription. The transcript is computed
 * from the audio the server gets: a 16-bit mono WAV's tone (its pitch from zero crossings) and
 * length. Audio too quiet to hold anything has no transcript: 422.
 */
package net.midevio.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** What the voice endpoints hold: uploaded objects by key, launches by rid, and every transcript. */
class VoiceData {
    val objects = ConcurrentHashMap<String, ByteArray>()
    val launches = ConcurrentHashMap<String, JsonObject>()
    val transcripts = CopyOnWriteArrayList<String>()
}

fun installVoice(s: StubServer) {
    val state = s.state
    val data = state.store("voice") { VoiceData() }

    s.route("GET", "/api/voice-presign") { call ->
        val rid = call.query("rid") ?: throw Halt(400, "missing_rid")
        val key = "$rid-${newToken().take(12)}"
        json(buildJsonObject {
            put("uploadUrl", "${s.baseUrl}/voice-upload/$key")
            put("publicUrl", "${s.baseUrl}/voice-objects/$key")
            put("key", key)
            put("rid", rid)
        })
    }

    // The upload target and the public object: presigned, so no session token.
    s.route("PUT", "/voice-upload/{key}", auth = false) { call ->
        data.objects[call.param("key")] = call.request.body.readByteArray()
        ok()
    }
    s.route("GET", "/voice-objects/{key}", auth = false) { call ->
        val bytes = data.objects[call.param("key")] ?: throw Halt(404, "no_such_object")
        MockResponse().setResponseCode(200).setBody(Buffer().write(bytes))
    }
    s.route("DELETE", "/api/voice-presign") { call ->
        data.objects.remove(call.query("key") ?: throw Halt(400, "missing_key"))
        ok()
    }

    // A launch opens the sealed upload with the key it is handed, and starts a session named for
    // what was said. The same rid answers with the same session.
    s.route("POST", "/api/voice-launch") { call ->
        val rid = call.json.str("rid") ?: throw Halt(400, "missing_rid")
        data.launches[rid]?.let { return@route json(it) }
        val publicUrl = call.json.str("publicUrl") ?: throw Halt(400, "missing_publicUrl")
        val keyB64 = call.json.str("keyB64") ?: throw Halt(400, "missing_keyB64")
        val sealed = data.objects[publicUrl.substringAfterLast("/voice-objects/")] ?: throw Halt(404, "no_such_upload")
        val audio = unseal(sealed, keyB64) ?: throw Halt(422, "unusable audio: the upload does not open with its key")
        val text = transcript(audio) ?: throw Halt(422, "unusable audio: empty transcript")
        data.transcripts.add(text)
        val name = "voice${state.sessions.count { it.name.startsWith("voice") } + 1}"
        state.sessions.add(StubSession(name, label = text, activity = "working",
            lastSent = System.currentTimeMillis(), model = state.defaultModel))
        state.changed()
        val result = buildJsonObject {
            put("session", name)
            put("transcript", text)
            state.defaultModel?.let { put("model", it) }
        }
        data.launches[rid] = result
        json(result)
    }

    // A tap's launch starts a session on the model it names, as the next claudeN. The same rid
    // answers with the same session.
    s.route("POST", "/api/spawn") { call ->
        val rid = call.json.str("rid") ?: throw Halt(400, "missing_rid")
        data.launches[rid]?.let { return@route json(it) }
        val model = call.json.str("model") ?: throw Halt(400, "missing_model")
        val n = state.sessions.mapNotNull { it.name.removePrefix("claude").toIntOrNull() }.maxOrNull() ?: 0
        val name = "claude${n + 1}"
        state.sessions.add(StubSession(name, activity = "working", lastSent = System.currentTimeMillis(), model = model))
        state.changed()
        val result = buildJsonObject { put("ok", true); put("session", name) }
        data.launches[rid] = result
        json(result)
    }

    s.route("POST", "/api/transcribe") { call ->
        val text = transcript(call.request.body.readByteArray()) ?: return@route error(422, "empty transcript")
        data.transcripts.add(text)
        json(buildJsonObject { put("text", text) })
    }
}

/** Opens an AES-256-GCM upload (12-byte nonce, then ciphertext and tag); null when it doesn't open. */
fun unseal(sealed: ByteArray, keyB64: String): ByteArray? = runCatching {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(keyB64), "AES"),
        GCMParameterSpec(128, sealed, 0, 12))
    c.doFinal(sealed, 12, sealed.size - 12)
}.getOrNull()

/**
 * What the audio says: for a 16-bit mono WAV, its tone's pitch and its length ("a 440 Hz tone for
 * 2.5 seconds"). Null for audio that isn't such a WAV or is silent (RMS under 1 % of full scale).
 */
fun transcript(wav: ByteArray): String? {
    if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return null
    val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    var at = 12
    var rate = 0
    while (at + 8 <= wav.size) {
        val id = String(wav, at, 4)
        val len = b.getInt(at + 4)
        if (id == "fmt ") {
            if (b.getShort(at + 8).toInt() != 1 || b.getShort(at + 10).toInt() != 1 || b.getShort(at + 22).toInt() != 16) return null
            rate = b.getInt(at + 12)
        }
        if (id == "data" && rate > 0) {
            val n = minOf(len, wav.size - at - 8) / 2
            if (n == 0) return null
            var sum = 0.0
            var crossings = 0
            var last = 0
            for (i in 0 until n) {
                val v = b.getShort(at + 8 + i * 2).toInt()
                sum += v.toDouble() * v
                if (i > 0 && (last < 0) != (v < 0)) crossings++
                last = v
            }
            if (sqrt(sum / n) < 328) return null
            val secs = n.toDouble() / rate
            return String.format(Locale.UK, "a %d Hz tone for %.1f seconds", Math.round(crossings / 2 / secs), secs)
        }
        at += 8 + len + (len and 1)
    }
    return null
}
