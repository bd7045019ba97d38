package net.midevio.sessions.core

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.midevio.kit.core.NostrEvents

/** Matches a sign-request link and captures the request id. */
val linkRe = Regex("seq1sessions://sign/([0-9a-fA-F-]{36})")

/** The checks and the Amber event of a sign request; callers reach each one as `SignStatement.x`. */
object SignStatement {

/** Builds the unsigned event template that Amber is asked to sign for one request. */
fun amberEvent(r: SignRequest, pubkey: String, nowEpoch: Long = System.currentTimeMillis() / 1000): String {
    // Validates first, so a statement whose hash does not match is never handed to the signer.
    check(r)
    return buildJsonObject {
        put("pubkey", pubkey)
        put("created_at", nowEpoch)
        put("kind", 27306)
        putJsonArray("tags") {
            addJsonArray { add("purpose"); add("seq1-sign/1") }
            addJsonArray { add("r"); add(r.id) }
            addJsonArray { add("x"); add(r.statement_sha256.lowercase()) }
        }
        put("content", r.statement)
    }.toString()
}
/** Refuses a request whose statement is blank or whose SHA-256, computed here,
 *  differs from the one sent by the server.*/
fun check(r: SignRequest) {
    check(r.statement.isNotBlank()) { "This request has nothing to sign." }
    // The server hash is lowercased because sha256Hex always yields lowercase hex.
    check(sha256Hex(r.statement.encodeToByteArray()) == r.statement_sha256.lowercase()) { "The words shown do not match what the request would have you sign. Do not sign." }
}

fun checkSigned(signedEvent: String, r: SignRequest, pubkey: String) {
    // Text that is not valid JSON, or not an object, ends in the same error.
    val s = runCatching { json.parseToJsonElement(signedEvent).jsonObject }.getOrNull()
        ?: error("The signer returned no event.")
    val tags = s["tags"] as? JsonArray ?: error("The signed event has no tags.")
    fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.content
    // The signature is verified before any field of the event is trusted.
    val ok = NostrEvents.verify(
        s.s("pubkey") ?: "", s["created_at"]?.jsonPrimitive?.longOrNull ?: 0L,
        s["kind"]?.jsonPrimitive?.longOrNull?.toInt() ?: 0, tags, s.s("content") ?: "", s.s("id") ?: "", s.s("sig") ?: ""
    )
    check(ok) { "The signature from the signer does not verify." }
    // A missing pubkey gives null, which never equals the expected key.
    check(s.s("pubkey").equals(pubkey)) { "The signer used a different key from the one this app is signed in with." }
    // Exact comparison: any change to the statement, even whitespace, is refused.
    check(s.s("content") == r.statement) { "The signer signed different words. Nothing was sent." }
}

 /**
  * Duplicate ids are dropped, keeping first-seen order; text without links yields an empty list.
  */
 fun ids(text: String): List<String> = linkRe.findAll(text).map { it.groupValues[1] }.distinct().toList()
fun sha256Hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
