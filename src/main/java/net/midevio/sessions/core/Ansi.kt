package net.midevio.sessions.core

import com.google.zxing.WriterException
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Base64
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.core.VoiceCrypto
import okhttp3.Dns

/**
 * The facade of the package's helpers: ANSI colours, PIV TLV, and the box, rescue, restore, sign,
 * voice and principal calls. Callers reach each one as `Ansi.x`.
 */
object Ansi {

/** A resolver that keeps only public addresses (see [isPublic]). */
val dns = object : Dns {
    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname).filter { isPublic(it) }
        .ifEmpty { throw UnknownHostException("$hostname has no public address") }
}

/** Sends a signed box action through the relay as a real (not dry-run) request. */
suspend fun boxAction(api: SessionsApi, eventJson: String): BoxActionResponse {
    val body = buildJsonObject {
        put("event", json.parseToJsonElement(eventJson))
        put("dry_run", false)
    }.toString()
    // The token is read before the switch to the IO dispatcher.
    val token = api.token()
    return withContext(Dispatchers.IO) { boxActionRequest(api, body, token) }
}

/** The box's status, or null when the relay answers 404. */
suspend fun boxStatus(api: SessionsApi): BoxStatus? =
    try {
        BoxStatus(json.parseToJsonElement(api.request("GET", "/api/box/status")).jsonObject)
    } catch (e: ApiException) {
        if (e.status == 404) null else throw e
    }

/** Verifies a signed kind-27305 request against the unsigned one: the signer may
 *  not have changed a field, and the signature must check out. */
fun checkSigned(signedJson: String, unsignedJson: String) {
    val signed = runCatching { json.parseToJsonElement(signedJson).jsonObject }.getOrNull()
        ?: error("The signer returned something that is not an event.")
    val unsigned = json.parseToJsonElement(unsignedJson).jsonObject
    // These are the fields the signer must leave alone; it adds id and sig. The check is
    // structural, so a number sent back as a string, or reordered tags, count as a change.
    for (key in listOf("pubkey", "created_at", "kind", "tags", "content")) {
        if (signed[key] != unsigned[key]) error("The signer changed the request ($key). Not sent.")
    }
    // kind is fixed here rather than read from the event, so only a kind-27305 request can verify.
    val sigOk = NostrEvents.verify(
        pubkey = signed["pubkey"]!!.jsonPrimitive.content,
        createdAt = signed["created_at"]!!.jsonPrimitive.longOrNull ?: -1,
        kind = 27305,
        tags = signed["tags"]!!.jsonArray,
        content = signed["content"]!!.jsonPrimitive.content,
        id = signed["id"]?.jsonPrimitive?.contentOrNull ?: "",
        signature = signed["sig"]?.jsonPrimitive?.contentOrNull ?: "",
    )
    if (!sigOk) error("The signed request does not verify. Not sent.")
}

/** Verifies a signed kind-27302 grant event against the unsigned one we built:
 *  the signer may not have changed a field, and the signature must check out.
 *  Returns the verified event. */
fun checkSignedGrant(signedJson: String, unsignedJson: String): JsonObject {
    val signed = runCatching { json.parseToJsonElement(signedJson).jsonObject }.getOrNull()
        ?: error("The signer returned something that is not an event.")
    val unsigned = json.parseToJsonElement(unsignedJson).jsonObject
    // The tags built in unsignedGrant must come back in the same order and form.
    for (key in listOf("pubkey", "created_at", "kind", "tags", "content")) {
        if (signed[key] != unsigned[key]) error("The signer changed the grant ($key). Not sent.")
    }
    val sigOk = NostrEvents.verify(
        pubkey = signed["pubkey"]!!.jsonPrimitive.content,
        createdAt = signed["created_at"]!!.jsonPrimitive.longOrNull ?: -1,
        kind = 27302,
        tags = signed["tags"]!!.jsonArray,
        content = signed["content"]!!.jsonPrimitive.content,
        id = signed["id"]?.jsonPrimitive?.contentOrNull ?: "",
        signature = signed["sig"]?.jsonPrimitive?.contentOrNull ?: "",
    )
    if (!sigOk) error("The signed grant does not verify. Not sent.")
    return signed
}

/**
 * A 256-colour palette entry (0–255) as an opaque 0xAARRGGBB. The 6×6×6 cube and
 * greyscale ramp are computed; the first 16 entries are read from the palette.
 */
fun colour256(palette16: IntArray, n: Int): Int = when {
    // The palette's alpha byte is dropped; the final or sets it to opaque for every entry.
    n < 16 -> palette16[n] and 0xFFFFFF
    n < 232 -> {
        // n must be 0 to 255. For 196: m = 180 gives levels 5, 0, 0, which is 0xFFFF0000.
        val m = n - 16
        val cube = intArrayOf(0, 95, 135, 175, 215, 255)
        (cube[m / 36] shl 16) or (cube[(m / 6) % 6] shl 8) or cube[m % 6]
    }
    else -> {
        // The ramp runs from 8 at n = 232 to 238 at n = 255, in steps of 10.
        val g = 8 + (n - 232) * 10
        (g shl 16) or (g shl 8) or g
    }
} or 0xFF000000.toInt()

/**
 * Dictation for this app's principal: seals the recording, uploads it to a
 * presigned URL, then hands the relay the public URL and key. [target] is the
 * session to inject into; null launches a fresh chat.
 *
 * Retries on a 409 every [retryEveryMs] until [retryWindowMs] has passed, with the
 * same upload and the same `rid`; any other error is thrown at once.
 */
suspend fun dictate(
    api: PrincipalApi,
    target: String?,
    audioBytes: ByteArray,
    retryEveryMs: Long,
    retryWindowMs: Long,
): PrincipalVoiceResult {
    val sealed = VoiceCrypto.seal(audioBytes)
    // A UUID without hyphens gives 32 hex characters. The same rid is sent on every retry.
    val rid = UUID.randomUUID().toString().replace("-", "")
    // Presign needs a target even for a fresh chat, so "launch" stands in when target is null.
    val p = presignVoice(api, target ?: "launch", rid)
    withContext(Dispatchers.IO) {
        api.putPresigned(p.uploadUrl, sealed.payload, "application/octet-stream")
    }
    // The window starts after the upload, so upload time does not use up retries. One last try can
    // start after the deadline; its 409 is thrown.
    val deadline = System.currentTimeMillis() + retryWindowMs
    while (true) {
        try {
            return if (target != null) {
                voiceCall(api, "/api/principal/voice/inject", target, p.publicUrl, sealed.keyB64, rid)
            } else {
                voiceCall(api, "/api/principal/voice/launch", null, p.publicUrl, sealed.keyB64, rid)
            }
        } catch (e: ApiException) {
            if (e.status == 409 && System.currentTimeMillis() <= deadline) {
                delay(retryEveryMs)
                continue
            }
            throw e
        }
    }
}

/** One tag-length-value item, the length short or in 0x81/0x82 long form. */
fun encode(tag: Int, value: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    // Only the low eight bits of tag are written.
    out.write(tag)
    when {
        value.size < 128 -> out.write(value.size)
        value.size <= 0xFF -> { out.write(0x81); out.write(value.size) }
        else -> { out.write(0x82); out.write(value.size shr 8); out.write(value.size and 0xFF) }
    }
    out.write(value)
    return out.toByteArray()
}

suspend fun enrolSigner(api: SessionsApi, element: String, proofDer: ByteArray): JsonObject {
    val body = buildJsonObject {
        put("certificate", element)
        put("proof_der_b64", Base64.getEncoder().encodeToString(proofDer))
    }
    // A reply that is not a JSON object fails the cast with ClassCastException.
    return json.parseToJsonElement(api.request("POST", "/api/sign/signers", body)) as JsonObject
}

/**
 * Keeps the low 24 bits and forces full alpha: 0x123456 becomes 0xFF123456.
 */
fun hex(v: Long): Long = (v and 0xFFFFFFL) or 0xFF000000L

/**
 * Lowercase only; 64 hex characters are 32 bytes.
 */
fun hex64(s: String): Boolean = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

/** True for an address outside the local, private and reserved ranges. */
fun isPublic(ip: InetAddress): Boolean {
    if (ip.isAnyLocalAddress || ip.isLoopbackAddress || ip.isLinkLocalAddress ||
        ip.isSiteLocalAddress || ip.isMulticastAddress
    ) return false
    val b = ip.address
    if (b.size == 4) {
        val o0 = b[0].toInt() and 0xFF
        val o1 = b[1].toInt() and 0xFF
        if (o0 == 0 || (o0 == 100 && o1 in 64..127) || o0 >= 240) return false // CGNAT + reserved
    } else if (b.size == 16) {
        // The mask keeps the top seven bits, so both fc and fd first bytes match. The and binds
        // tighter than ==, so the mask is applied before the compare.
        if (b[0].toInt() and 0xFE == 0xFC) return false // fc00::/7 unique-local
    }
    return true
}

/** Opens a session with this app's principal and returns its name. */
suspend fun launchChat(api: PrincipalApi): String {
    val body = buildJsonObject {}
    val obj = json.parseToJsonElement(api.request("POST", "/api/principal/sessions", body)) as JsonObject
    // jsonPrimitive returns JsonNull for a JSON null, and its content is the text "null", so it is
    // turned into null here.
    return obj["session"]?.jsonPrimitive?.let { if (it is JsonNull) null else it.content }
        ?: error("no session in the answer")
}

suspend fun netRestoreStatus(api: SessionsApi): NetStatus? {
    return try {
        NetStatus(json.parseToJsonElement(api.request("GET", "/api/netrestore/status")).jsonObject)
    } catch (e: ApiException) {
        if (e.status == 404) null else throw e
    }
}

/** Reads tag-length-value items into a map by tag; stops at a truncated item. */
fun parse(buf: ByteArray): LinkedHashMap<Int, ByteArray> {
    val out = LinkedHashMap<Int, ByteArray>()
    var i = 0
    while (i < buf.size) {
        val tag = buf[i++].toInt() and 0xFF
        if (i >= buf.size) break
        var len = buf[i++].toInt() and 0xFF
        if (len == 0x81) {
            if (i >= buf.size) break
            len = buf[i++].toInt() and 0xFF
        } else if (len == 0x82) {
            if (i + 1 >= buf.size) break
            // The 0x82 form is a two-byte big-endian length: 0x01 0x2C reads as 300. Any other
            // length byte, 0x80 and 0x83 to 0xFF included, is taken as the length itself.
            len = ((buf[i].toInt() and 0xFF) shl 8) or (buf[i + 1].toInt() and 0xFF)
            i += 2
        }
        // Items read before a truncated one are kept and returned.
        if (i + len > buf.size) break
        // A repeated tag overwrites the earlier value but keeps the first one's place in the map
        // order.
        out[tag] = buf.copyOfRange(i, i + len)
        i += len
    }
    return out
}

suspend fun presignDictation(api: SessionsApi, target: String, rid: String): VoicePresign {
    val q = mapOf("scope" to "sessions", "target" to target, "rid" to rid)
    val raw = api.request("GET", "/api/voice-presign", null, q)
    return json.decodeFromString(VoicePresign.serializer(), raw)
}

/** Gets a presigned upload for this app's principal. */
suspend fun presignVoice(api: PrincipalApi, target: String, rid: String): VoicePresign {
    val body = buildJsonObject { put("target", target); put("rid", rid) }
    val raw = api.request("POST", "/api/principal/voice/presign", body)
    return json.decodeFromString(VoicePresign.serializer(), raw)
}

fun printable(s: String): Boolean =
    s.isNotEmpty() && s.all { it.code in 0x20..0x7e && it != '"' && it != '\\' }

/** Runs [block]; a refusal other than a 401 is re-thrown with the relay's own
 *  `error` text, or its HTTP status when there is none. A 401 stays an
 *  ApiException. */
suspend fun <T> refusals(block: suspend () -> T): T =
    try {
        block()
    } catch (e: ApiException) {
        if (e.status == 401) throw e
        // Takes the text after "→ " and then after the next space. From `POST /x → 403
        // {"error":"denied"}` that leaves the JSON body, and the thrown text is "denied".
        val tail = (e.message ?: "").substringAfter("→ ").substringAfter(' ')
        val detail = runCatching {
            json.parseToJsonElement(tail).jsonObject["error"]?.let(::str)
        }.getOrNull()
        // A body that is not JSON, or has no error field, falls back to the status text.
        throw WriterException(detail ?: "The relay answered HTTP ${e.status}.")
    }

/** Reports an opened envelope back to its request. */
suspend fun reportOpened(
    api: SessionsApi, requestId: String, plaintextSha256: String?, serial: Long?, device: String?,
): SignRequestEntry {
    val body = buildJsonObject {
        put("signer", "yubikey-age")
        // A null hash is sent as JSON null rather than left out.
        put("plaintext_sha256", plaintextSha256)
        if (serial != null) put("serial", serial)
        if (device != null) put("device", device)
    }
    val raw = api.request("POST", "/api/sign/requests/$requestId/sign", body)
    return json.decodeFromString(SignRequestResponse.serializer(), raw).request
}

/** Hands the relay a signed rescue grant for [host]. */
suspend fun rescueGrant(api: SessionsApi, host: String, eventJson: String): GrantResult {
    val event = json.parseToJsonElement(eventJson).jsonObject
    val body = buildJsonObject {
        put("host", host)
        put("event", event)
    }.toString()
    val token = api.token()
    return withContext(Dispatchers.IO) { rescueGrantRequest(api, body, token) }
}

/** The rescue hosts enrolled on this relay. */
suspend fun rescueHosts(api: SessionsApi): List<RescueHost> =
    json.decodeFromString(RescueHostsResponse.serializer(), api.request("GET", "/api/rescue/hosts")).hosts

suspend fun restoreStatus(api: SessionsApi): RestoreProgress? {
    return try {
        val obj = json.parseToJsonElement(api.request("GET", "/api/restore/status")).jsonObject
        val status = obj["status"] as? JsonObject
        val at = (obj["received_at"] as? JsonPrimitive)?.longOrNull
        // A reply that lacks either field is treated like a 404.
        if (status != null && at != null) RestoreProgress(status, at) else null
    } catch (e: ApiException) {
        if (e.status == 404) null else throw e
    }
}

/** A packed 0xAARRGGBB colour; [a] is the alpha from 0 to 1. */
fun rgba(r: Int, g: Int, b: Int, a: Double): Long =
    ((a * 255.0).roundToLong() shl 24) or
        (r.toLong() shl 16) or
        (g.toLong() shl 8) or
        b.toLong()

/** The ciphertext of a sign request, decoded from base64. */
suspend fun signCiphertext(api: SessionsApi, requestId: String): ByteArray {
    val dec = java.util.Base64.getDecoder()
    val raw = api.request("GET", "/api/sign/requests/$requestId/ciphertext")
    val parsed = json.decodeFromString(CiphertextResponse.serializer(), raw)
    // The basic decoder throws IllegalArgumentException on characters outside the standard
    // alphabet.
    return dec.decode(parsed.ciphertext_b64)
}

/** One request, freshly read. */
suspend fun signRequest(api: SessionsApi, requestId: String): SignRequestEntry {
    val raw = api.request("GET", "/api/sign/requests/$requestId")
    return json.decodeFromString(SignRequestResponse.serializer(), raw).request
}

suspend fun signWithAmber(api: SessionsApi, requestId: String, eventJson: String): SignRequestEntry {
    val body = buildJsonObject {
        put("signer", "amber")
        put("event", eventJson)
    }
    val raw = api.request("POST", "/api/sign/requests/$requestId/sign", body)
    return json.decodeFromString(SignRequestResponse.serializer(), raw).request
}

/** Posts the card's DER signature for the request. */
suspend fun signWithYubiKey(
    api: SessionsApi, requestId: String, pubkey: String, signatureDer: ByteArray,
): SignRequestEntry {
    val body = buildJsonObject {
        put("signer", "yubikey")
        put("pubkey", pubkey)
        put("signature_der_b64", Base64.getEncoder().encodeToString(signatureDer))
    }
    val raw = api.request("POST", "/api/sign/requests/$requestId/sign", body)
    return json.decodeFromString(SignRequestResponse.serializer(), raw).request
}

suspend fun signers(api: SessionsApi): List<SignerRecord> =
    json.decodeFromString(SignersResponse.serializer(), api.request("GET", "/api/sign/signers")).signers

/** The content of a JSON primitive, or null for anything else and for JSON null. */
fun str(e: JsonElement?): String? {
    val p = e as? JsonPrimitive ?: return null
    return if (p is JsonNull) null else p.content
}

fun unsignedGrant(
    createdAt: Long,
    expiration: Long,
    pubkey: String,
    eph: String,
    code: String,
    fp: String,
    e2eHex: String,
): String {
    for (v in listOf(eph, code, fp, e2eHex)) {
        // This rules out empty values, control characters, quotes and backslashes, so each tag
        // value goes into the JSON with no escaping.
        require(printable(v)) { "grant values must be printable ASCII" }
    }
    val obj = buildJsonObject {
        put("pubkey", pubkey)
        put("created_at", createdAt)
        put("kind", 27302)
        put(
            "tags",
            JsonArray(
                listOf(
                    listOf("purpose", "seq1-rescue-grant/1"),
                    listOf("eph", eph),
                    listOf("code", code),
                    listOf("host", fp),
                    listOf("e2e", e2eHex),
                    listOf("expiration", expiration.toString()),
                ).map { tag -> JsonArray(tag.map { JsonPrimitive(it) }) },
            ),
        )
        put("content", "Open a rescue terminal on $fp")
    }
    return obj.toString()
}

/** Uploads an attachment through a presigned URL and returns the record to attach
 *  to the message. */
suspend fun uploadAttachment(
    api: PrincipalApi, session: String, name: String, mime: String, bytes: ByteArray,
): PrincipalAttachment {
    val body = buildJsonObject {
        put("session", session)
        put("fileName", name)
        put("fileType", mime)
        put("fileSize", bytes.size)
    }
    val raw = api.request("POST", "/api/principal/upload-presigned", body)
    val obj = json.parseToJsonElement(raw) as JsonObject
    // A null address counts as missing, as in launchChat.
    val uploadUrl = obj["presignedUrl"]?.jsonPrimitive?.let { if (it is JsonNull) null else it.content }
    val publicUrl = obj["publicUrl"]?.jsonPrimitive?.let { if (it is JsonNull) null else it.content }
    if (uploadUrl == null || publicUrl == null) error("no upload address")
    withContext(Dispatchers.IO) { api.putPresigned(uploadUrl, bytes, mime) }
    return PrincipalAttachment(url = publicUrl, fileName = name, mimeType = mime, sizeBytes = bytes.size)
}

/** A serial of 1 to 64 ASCII letters, digits, '-', '_' or '.'. */
fun validSerial(s: String): Boolean {
    if (s.isEmpty() || s.length > 64) return false
    // isLetterOrDigit alone would accept non-ASCII letters and digits; the code check keeps it to
    // ASCII.
    return s.all { c -> (c.isLetterOrDigit() && c.code < 0x80) || c == '-' || c == '_' || c == '.' }
}

suspend fun voiceCall(
    api: PrincipalApi, path: String, session: String?, publicUrl: String, keyB64: String, rid: String,
): PrincipalVoiceResult {
    val body = buildJsonObject {
        // Without a session the call is a launch, so the field is left out.
        if (session != null) put("session", session)
        put("publicUrl", publicUrl)
        put("keyB64", keyB64)
        put("rid", rid)
    }
    return json.decodeFromString(PrincipalVoiceResult.serializer(), api.request("POST", path, body))
}

/** One dictation launched as a fresh session through the relay's `/api/voice-launch`. */
suspend fun voiceLaunch(api: SessionsApi, publicUrl: String, keyB64: String, rid: String): VoiceLaunchResult {
    val body = buildJsonObject { put("publicUrl", publicUrl); put("keyB64", keyB64); put("rid", rid) }
    val raw = api.request("POST", "/api/voice-launch", body)
    return json.decodeFromString(VoiceLaunchResult.serializer(), raw)
}
/** The RGB part of a packed 0xAARRGGBB colour. */
fun rgb(v: Long): Long = v and 0xFFFFFFL

/**
 * The ANSI SGR parser: splits text with escape sequences into styled runs. `ESC [ … m` sets the
 * style (bold, dim, italic, underline, inverse, the 16 colours from [palette16], the 256-colour
 * cube and 24-bit colours); every other escape (cursor moves, erases, OSC titles) and control
 * character except newline and tab is dropped. The style carries on from [start].
 */
fun sgr(text: String, palette16: IntArray, start: AnsiStyle = AnsiStyle()): List<AnsiRun> {
    val runs = ArrayList<AnsiRun>()
    val piece = StringBuilder()
    var style = start
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (c != '\u001B') {
            if (c >= ' ' || c == '\n' || c == '\t') piece.append(c)
            i++
            continue
        }
        when (text.getOrNull(i + 1)) {
            '[' -> {
                var j = i + 2
                while (j < text.length && text[j] in '0'..'?') j++
                while (j < text.length && text[j] in ' '..'/') j++
                if (j < text.length && text[j] == 'm') {
                    val next = sgrStyle(style, text.substring(i + 2, j), palette16)
                    if (next != style) {
                        if (piece.isNotEmpty()) { runs.add(AnsiRun(piece.toString(), style)); piece.setLength(0) }
                        style = next
                    }
                }
                i = j + 1
            }
            ']' -> {
                // An OSC sequence ends at BEL or at ESC \.
                var j = i + 2
                while (j < text.length && text[j] != '\u0007' && text[j] != '\u001B') j++
                i = if (j < text.length && text[j] == '\u001B') j + 2 else j + 1
            }
            else -> i += 2
        }
    }
    if (piece.isNotEmpty()) runs.add(AnsiRun(piece.toString(), style))
    return runs
}

/** [style] after the SGR parameters [params] (`1;38;5;196`, empty for a reset). */
fun sgrStyle(style: AnsiStyle, params: String, palette16: IntArray): AnsiStyle {
    val p = if (params.isEmpty()) listOf(0) else params.split(';', ':').map { it.toIntOrNull() ?: 0 }
    var s = style
    var k = 0
    while (k < p.size) {
        when (val n = p[k]) {
            0 -> s = AnsiStyle()
            1 -> s = s.copy(bold = true)
            2 -> s = s.copy(dim = true)
            3 -> s = s.copy(italic = true)
            4 -> s = s.copy(underline = true)
            7 -> s = s.copy(inverse = true)
            22 -> s = s.copy(bold = false, dim = false)
            23 -> s = s.copy(italic = false)
            24 -> s = s.copy(underline = false)
            27 -> s = s.copy(inverse = false)
            in 30..37 -> s = s.copy(fg = colour256(palette16, n - 30))
            39 -> s = s.copy(fg = null)
            in 40..47 -> s = s.copy(bg = colour256(palette16, n - 40))
            49 -> s = s.copy(bg = null)
            in 90..97 -> s = s.copy(fg = colour256(palette16, n - 90 + 8))
            in 100..107 -> s = s.copy(bg = colour256(palette16, n - 100 + 8))
            38, 48 -> {
                // 5;n picks from the 256 colours, 2;r;g;b gives a 24-bit colour.
                val colour = when (p.getOrNull(k + 1)) {
                    5 -> p.getOrNull(k + 2)?.let { colour256(palette16, it.coerceIn(0, 255)) }.also { k += 2 }
                    2 -> if (k + 4 < p.size) {
                        (0xFF000000.toInt() or ((p[k + 2] and 0xFF) shl 16) or ((p[k + 3] and 0xFF) shl 8) or (p[k + 4] and 0xFF))
                            .also { k += 4 }
                    } else null.also { k = p.size }
                    else -> null.also { k = p.size }
                }
                s = if (n == 38) s.copy(fg = colour) else s.copy(bg = colour)
            }
        }
        k++
    }
    return s
}
}
