/*
 * Tests the kit's Nostr pieces: public-key normalisation and Bech32, event signing with Schnorr
 * verification, and a login that sends a signed event as an HTTP header. One fixed DeviceKey signs
 * everything. The verify helper feeds an event's JSON fields to NostrEvents.verify, so each check
 * works the way a receiver would. The login test queues three server answers, and three login
 * calls consume them in order.
 */
package net.midevio.kit.core

import java.math.BigInteger
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class NostrTest {
    private val key = DeviceKey(Secp256k1.bytes32(BigInteger.valueOf(0x1234567)))

    /**
     * Every field must be present, because a missing one throws a NullPointerException through !!
     * instead of returning false.
     */
    private fun verify(e: JsonObject) = NostrEvents.verify(
        e["pubkey"]!!.jsonPrimitive.content, e["created_at"]!!.jsonPrimitive.long,
        e["kind"]!!.jsonPrimitive.content.toInt(), e["tags"]!!.jsonArray,
        e["content"]!!.jsonPrimitive.content, e["id"]!!.jsonPrimitive.content, e["sig"]!!.jsonPrimitive.content,
    )

    @Test
    fun npubAndHexNormaliseAlike() {
        val hex = "7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"
        val npub = "npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg"
        assertEquals(hex, normalisePubkey(npub))
        assertEquals(hex, normalisePubkey(hex.uppercase()))
        assertEquals(npub, Bech32.encode("npub", hexToBytes(hex)))
        // Replacing the last character breaks the Bech32 checksum, so normalisation must throw
        // IllegalArgumentException.
        assertThrows { normalisePubkey(npub.dropLast(1) + "q") }
    }

    @Test
    fun deviceKeySignsEventsThatVerify() = runBlocking {
        // x-only public key of secret 1 is G's x.
        assertEquals("79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798",
            DeviceKey(Secp256k1.bytes32(BigInteger.ONE)).pubkey)
        val signed = key.signEvent("""{"created_at":1700000000,"kind":1,"tags":[["p","ab"]],"content":"hi"}""")
        val e = KitJson.parseToJsonElement(signed).jsonObject
        // The id is the SHA-256 of the compact array [0, pubkey, created_at, kind, tags, content],
        // and signEvent must add it to the unsigned JSON it was given.
        val canonical = """[0,"${key.pubkey}",1700000000,1,[["p","ab"]],"hi"]"""
        assertEquals(toHex(sha256(canonical.toByteArray())), e["id"]!!.jsonPrimitive.content)
        assertTrue(verify(e))
        val sig = e["sig"]!!.jsonPrimitive.content
        // The character at index 10 is always replaced by a different digit, so the signature
        // differs in one place and must fail.
        val flipped = sig.substring(0, 10) + (if (sig[10] == '0') '1' else '0') + sig.substring(11)
        assertFalse(verify(JsonObject(e + ("sig" to kotlinx.serialization.json.JsonPrimitive(flipped)))))
        assertFalse(verify(JsonObject(e + ("content" to kotlinx.serialization.json.JsonPrimitive("hj")))))
    }

    @Test
    fun schnorrVerifiesBip340Vector() {
        val pub = hexToBytes("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9")
        val sig = hexToBytes("e907831f80848d1069a5371b402410364bdf1c5f8307b0084c55f1ce2dca8215" +
            "25f66a4a85ea8b71e482a74f382d2ce5ebeee8fdb2172f477df4900d310536c0")
        assertTrue(Secp256k1.schnorrVerify(ByteArray(32), pub, sig))
        // The same signature over a message whose first byte differs must be rejected.
        assertFalse(Secp256k1.schnorrVerify(ByteArray(32).also { it[0] = 1 }, pub, sig))
    }

    @Test
    fun loginSendsNip98HeaderAndMapsRefusals() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"token":"t1","expires_at":1900000000}"""))
            server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"unauthorised_pubkey"}"""))
            server.enqueue(MockResponse().setResponseCode(502).setBody("bad gateway"))
            // The trailing slash is trimmed so that the signed "u" tag reads exactly base +
            // "/login".
            val base = server.url("/").toString().trimEnd('/')
            val client = AuthClient(OkHttpClient(), base)
            assertEquals(SessionToken("t1", 1900000000), client.login(key))

            // takeRequest returns the first, successful login; its header is "Nostr " followed by
            // the base64 of the signed event JSON.
            val header = server.takeRequest().getHeader("Authorization")!!
            assertTrue(header.startsWith("Nostr "))
            val event = KitJson.parseToJsonElement(String(Base64.getDecoder().decode(header.removePrefix("Nostr ")))).jsonObject
            assertEquals(27235, event["kind"]!!.jsonPrimitive.content.toInt())
            val tags = (event["tags"] as JsonArray).associate { it.jsonArray[0].jsonPrimitive.content to it.jsonArray[1].jsonPrimitive.content }
            assertEquals(mapOf("u" to "$base/login", "method" to "POST"), tags)
            assertTrue(verify(event))

            // A 403 whose error is unauthorised_pubkey maps to UnauthorisedPubkey, which names the
            // key that tried. A 502 with a non-JSON body maps to Rejected with the reason "http_"
            // plus the status.
            try { client.login(key); fail() } catch (e: AuthError.UnauthorisedPubkey) { assertEquals(key.pubkey, e.pubkey) }
            try { client.login(key); fail() } catch (e: AuthError.Rejected) { assertEquals("http_502", e.reason) }
        }
    }

    /**
     * Only IllegalArgumentException counts as the expected failure; any other exception escapes,
     * and no exception reaches fail().
     */
    private fun assertThrows(block: () -> Unit) {
        try { block(); fail("expected a failure") } catch (_: IllegalArgumentException) { }
    }
}
