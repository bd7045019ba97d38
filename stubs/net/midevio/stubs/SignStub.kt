/*
 * The server replacement's sign requests: requests raised with a statement (or, for DECRYPT, an
 * age file sealed to a YubiKey), read one by one or listed, and signed. Each signature is checked
 * for its signer kind before the request closes: a kind-27306 event by the caller (the project's
 * NostrEvents.verify, its tags naming the request and the statement's hash, its content the
 * statement), a DER signature by an enrolled YubiKey key over the request's id and hash, or the
 * hash of what a YubiKey opened, compared with the one the raiser expected. YubiKeys are enrolled
 * with a certificate the owner signs and the key's proof over its id.
 */
package net.midevio.stubs

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private fun sha256Hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

private fun fromHex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/** One sign request as the server holds it. */
class StubSignRequest(
    val id: String,
    val owner: String,
    val title: String,
    val statement: String,
    /** The hash the raiser sent with the statement (what the app is shown); normally its SHA-256. */
    val statementSha256: String,
    val raisedBy: String,
    val taskId: String,
    val signers: List<String>,
    val action: String,
    val ciphertext: ByteArray?,
    /** For DECRYPT: the hash the opened file must have, when the raiser knows it. */
    val expectedPlaintext: String?,
    val createdMs: Long,
    val expiresMs: Long?,
) {
    @Volatile var status = "pending"
    @Volatile var signedMs: Long? = null
    @Volatile var signer: String? = null
    @Volatile var outcome: JsonObject? = null

    fun json(): JsonObject = buildJsonObject {
        if (status == "pending" && expiresMs != null && expiresMs < System.currentTimeMillis()) status = "expired"
        put("id", id)
        put("title", title)
        put("statement", statement)
        put("statement_sha256", statementSha256)
        put("raised_by", raisedBy)
        put("task_id", taskId)
        put("status", status)
        put("created_ms", createdMs)
        expiresMs?.let { put("expires_ms", it) }
        signedMs?.let { put("signed_ms", it) }
        signer?.let { put("signer", it) }
        put("signers", JsonArray(signers.map { JsonPrimitive(it) }))
        put("action", action)
        ciphertext?.let { put("ciphertext_sha256", sha256Hex(it)) }
        put("checks_expected", expectedPlaintext != null)
        outcome?.let { put("outcome", it) }
    }
}

/** An enrolled YubiKey key of [owner]. */
class StubSigner(val owner: String, val pubkey: String, val serial: Long, val slot: String, val enrolledMs: Long) {
    fun json(): JsonObject = buildJsonObject {
        put("kind", "yubikey")
        put("pubkey", pubkey)
        put("serial", serial)
        put("slot", slot)
        put("enrolled_ms", enrolledMs)
    }
}

class SignData {
    val requests = CopyOnWriteArrayList<StubSignRequest>()
    val signers = CopyOnWriteArrayList<StubSigner>()
}

fun StubServer.sign(): SignData = state.store("sign") { SignData() }

/** Whether the DER [signature] over [message] verifies with the uncompressed P-256 point [pointHex]. */
fun verifyP256(pointHex: String, message: ByteArray, signature: ByteArray): Boolean = runCatching {
    val point = fromHex(pointHex)
    if (point.size != 65 || point[0] != 4.toByte()) return false
    val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)
    val key = KeyFactory.getInstance("EC").generatePublic(
        ECPublicKeySpec(ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65))), params),
    )
    Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(message); verify(signature) }
}.getOrDefault(false)

/** The event in field [key]: sent as JSON text (as the app does) or as an object. */
private fun eventOf(body: JsonObject, key: String): JsonObject {
    val e = body[key] ?: throw Halt(400, "missing_$key")
    return (if (e is JsonPrimitive) parseObject(e.content) else e as? JsonObject) ?: throw Halt(400, "bad_event")
}

private fun tagsOf(event: JsonObject): Map<String, String> =
    (event["tags"] as? JsonArray ?: throw Halt(400, "bad_event")).associate { t ->
        val a = t.jsonArray.map { it.jsonPrimitive.content }
        (a.getOrNull(0) ?: "") to (a.getOrNull(1) ?: "")
    }

fun installSign(s: StubServer) {
    val d = s.sign()

    fun request(call: Call): StubSignRequest =
        d.requests.firstOrNull { it.id == call.param("id") && it.owner == call.pubkey } ?: throw Halt(404, "no_such_request")

    fun pending(r: StubSignRequest) {
        r.json()
        if (r.status != "pending") throw Halt(409, "request_${r.status}")
    }

    fun close(r: StubSignRequest, status: String, signer: String) {
        r.status = status
        r.signer = signer
        r.signedMs = System.currentTimeMillis()
        s.state.asked.add("SIGN ${r.id} $signer")
    }

    // A session raises a request for the owner (the caller): a statement to sign, or a sealed file to open.
    s.route("POST", "/api/sign/requests") { call ->
        val b = call.json
        val action = b.str("action") ?: "sign"
        val statement = b.str("statement") ?: ""
        val ciphertext = b.str("ciphertext_b64")?.let { Base64.getDecoder().decode(it) }
        if (action == "decrypt" && ciphertext == null) throw Halt(400, "missing_ciphertext_b64")
        if (action != "decrypt" && statement.isBlank()) throw Halt(400, "missing_statement")
        val r = StubSignRequest(
            id = UUID.randomUUID().toString(),
            owner = call.pubkey!!,
            title = b.str("title") ?: "",
            statement = statement,
            statementSha256 = b.str("statement_sha256") ?: sha256Hex(statement.toByteArray()),
            raisedBy = b.str("raised_by") ?: "",
            taskId = b.str("task_id") ?: "",
            signers = (b["signers"] as? JsonArray)?.map { it.jsonPrimitive.content }
                ?: if (action == "decrypt") listOf("yubikey") else listOf("amber", "yubikey"),
            action = action,
            ciphertext = ciphertext,
            expectedPlaintext = b.str("plaintext_sha256")?.lowercase(),
            createdMs = System.currentTimeMillis(),
            expiresMs = (b["expires_ms"] as? JsonPrimitive)?.longOrNull,
        )
        d.requests.add(r)
        json(buildJsonObject { put("request", r.json()) })
    }

    s.route("GET", "/api/sign/requests") { call ->
        json(buildJsonObject {
            put("requests", JsonArray(d.requests.filter { it.owner == call.pubkey }.map { it.json() }.filter { it.str("status") == "pending" }))
        })
    }

    s.route("GET", "/api/sign/requests/{id}") { call -> json(buildJsonObject { put("request", request(call).json()) }) }

    s.route("GET", "/api/sign/requests/{id}/ciphertext") { call ->
        val c = request(call).ciphertext ?: throw Halt(404, "no_ciphertext")
        json(buildJsonObject {
            put("ciphertext_b64", Base64.getEncoder().encodeToString(c))
            put("ciphertext_sha256", sha256Hex(c))
        })
    }

    s.route("POST", "/api/sign/requests/{id}/sign") { call ->
        val r = request(call)
        pending(r)
        val b = call.json
        val signer = b.str("signer") ?: throw Halt(400, "missing_signer")
        // The hash of the statement as the server holds it, whatever the raiser claimed.
        val sha = sha256Hex(r.statement.toByteArray())
        when (signer) {
            "amber" -> {
                if (r.action != "sign" || "amber" !in r.signers) throw Halt(400, "signer_not_accepted")
                val event = eventOf(b, "event")
                if (!verifyEvent(event, 27306)) throw Halt(400, "bad_signature")
                if (event.str("pubkey") != call.pubkey) throw Halt(403, "not_your_key")
                val tags = tagsOf(event)
                if (tags["purpose"] != "seq1-sign/1" || tags["r"] != r.id) throw Halt(400, "wrong_request")
                if (tags["x"] != sha || event.str("content") != r.statement) throw Halt(400, "wrong_statement")
                close(r, "signed", "amber")
            }
            "yubikey" -> {
                if (r.action != "sign" || "yubikey" !in r.signers) throw Halt(400, "signer_not_accepted")
                val pubkey = b.str("pubkey")?.lowercase() ?: throw Halt(400, "missing_pubkey")
                d.signers.firstOrNull { it.owner == call.pubkey && it.pubkey == pubkey } ?: throw Halt(403, "unknown_signer")
                val der = runCatching { Base64.getDecoder().decode(b.str("signature_der_b64")) }.getOrNull() ?: throw Halt(400, "bad_signature")
                if (!verifyP256(pubkey, "SEQ1-SIGN/1\n${r.id}\n$sha".toByteArray(), der)) throw Halt(400, "bad_signature")
                close(r, "signed", "yubikey")
            }
            "yubikey-age" -> {
                if (r.action != "decrypt") throw Halt(400, "signer_not_accepted")
                val plain = b.str("plaintext_sha256")?.lowercase()
                r.outcome = buildJsonObject {
                    put("plaintext_sha256", plain ?: "")
                    r.expectedPlaintext?.let { put("matches_expected", plain == it) }
                    (b["serial"] as? JsonPrimitive)?.longOrNull?.let { put("serial", it) }
                }
                close(r, "opened", "yubikey-age")
            }
            else -> throw Halt(400, "unknown_signer_kind")
        }
        json(buildJsonObject { put("request", r.json()) })
    }

    s.route("GET", "/api/sign/signers") { call ->
        json(buildJsonObject { put("signers", JsonArray(d.signers.filter { it.owner == call.pubkey }.map { it.json() })) })
    }

    // Enrols a YubiKey key: the owner's certificate naming it, and the key's signature over the certificate's id.
    s.route("POST", "/api/sign/signers") { call ->
        val cert = eventOf(call.json, "certificate")
        if (!verifyEvent(cert, 27306)) throw Halt(400, "bad_certificate")
        if (cert.str("pubkey") != call.pubkey) throw Halt(403, "not_your_key")
        val tags = tagsOf(cert)
        if (tags["purpose"] != "seq1-signer/1") throw Halt(400, "wrong_purpose")
        val key = tags["key"]?.lowercase() ?: throw Halt(400, "missing_key")
        val serial = tags["serial"]?.toLongOrNull() ?: throw Halt(400, "missing_serial")
        val proof = runCatching { Base64.getDecoder().decode(call.json.str("proof_der_b64")) }.getOrNull() ?: throw Halt(400, "bad_proof")
        if (!verifyP256(key, "SEQ1-SIGNER/1\n${cert.str("id")}".toByteArray(), proof)) throw Halt(400, "bad_proof")
        val signer = StubSigner(call.pubkey!!, key, serial, tags["slot"] ?: "", System.currentTimeMillis())
        d.signers.removeIf { it.owner == signer.owner && it.serial == serial }
        d.signers.add(signer)
        json(buildJsonObject { put("signer", signer.json()) })
    }
}
