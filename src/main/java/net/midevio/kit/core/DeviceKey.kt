/*
 * Holds a 32-byte secret and signs Nostr events with BIP-340 Schnorr signatures. pubkey is the hex
 * x-coordinate of the secret's point, computed at construction, which throws on a wrong-length
 * secret. signEvent reads created_at, kind, tags and content from the JSON and derives the event
 * id from them. It signs the id bytes using fresh random aux bytes and returns a new JSON object
 * that adds id, pubkey and sig.
 */
package net.midevio.kit.core

import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Nostr signing key held on the device.
 */
class DeviceKey(val secret: ByteArray) : NostrSigner {
    override val pubkey: String = kotlin.run {
        require(secret.size == 32) { "device key must be 32 bytes" }
        toHex(Secp256k1.bytes32(Secp256k1.mul(BigInteger(1, secret), Secp256k1.G)!!.x))
    }

    /** BIP-340-sign the event id; returns the full signed event JSON. */
    override suspend fun signEvent(eventJson: String): String {
        val b = KitJson.parseToJsonElement(eventJson).jsonObject
        // A missing created_at or kind throws an exception, while missing tags or content default
        // to an empty array and an empty string.
        val createdAt = b["created_at"]!!.jsonPrimitive.long
        val kind = b["kind"]!!.jsonPrimitive.content.toInt()
        val tags = b["tags"]?.jsonArray ?: JsonArray(emptyList())
        val content = b["content"]?.jsonPrimitive?.content ?: ""
        val signerPubkey = toHex(Secp256k1.bytes32(Secp256k1.mul(BigInteger(1, secret), Secp256k1.G)!!.x))
        val id = NostrEvents.id(signerPubkey, createdAt, kind, tags, content)
        val idBytes = hexToBytes(id)
        // BIP-340 schnorr sign with a fresh aux_rand.
        val aux = ByteArray(32).also { Secp256k1.rng.nextBytes(it) }
        val n = Secp256k1.N
        var d = BigInteger(1, secret)
        require(d.signum() > 0 && d < n) { "bad secret key" }
        val p = Secp256k1.mul(d, Secp256k1.G)!!
        // BIP-340 signs with the key whose point has an even y, so an odd y replaces d with n
        // minus d. The nonce below gets the same treatment.
        if (p.y.testBit(0)) d = n.subtract(d)
        val px = Secp256k1.bytes32(p.x)
        val dBytes = Secp256k1.bytes32(d)
        val auxHash = Secp256k1.taggedHash("BIP0340/aux", aux)
        // Xoring the secret with the hashed aux bytes makes the nonce depend on fresh randomness
        // as well as on the key and the message.
        val masked = ByteArray(dBytes.size) { (dBytes[it].toInt() xor auxHash[it].toInt()).toByte() }
        val k0 = BigInteger(1, Secp256k1.taggedHash("BIP0340/nonce", masked, px, idBytes)).mod(n)
        require(k0.signum() != 0) { "nonce is zero" }
        val r = Secp256k1.mul(k0, Secp256k1.G)!!
        val k = if (r.y.testBit(0)) n.subtract(k0) else k0
        val rx = Secp256k1.bytes32(r.x)
        val e = BigInteger(1, Secp256k1.taggedHash("BIP0340/challenge", rx, px, idBytes)).mod(n)
        val s = k.add(e.multiply(d)).mod(n)
        // The signature is 64 bytes, rx followed by s, which gives 128 hex characters.
        val sigHex = toHex(rx + Secp256k1.bytes32(s))
        return buildJsonObject {
            put("id", JsonPrimitive(id)); put("pubkey", JsonPrimitive(signerPubkey))
            put("created_at", JsonPrimitive(createdAt))
            put("kind", JsonPrimitive(kind)); put("tags", tags)
            put("content", JsonPrimitive(content)); put("sig", JsonPrimitive(sigHex))
        }.toString()
    }
}
