/*
 * Checks the crypto code against inputs it did not produce. Age files written by AgeWriter must
 * decrypt under Age only with the matching identity, and must fail on a damaged payload, a changed
 * header or a dropped last chunk. X25519 is checked against a fixed key, point and result, and
 * Ed25519 against signatures made by the JDK's own provider.
 */
package net.midevio.kit.core

import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import net.midevio.stubs.AgeWriter

class CryptoTest {
    /**
     * A single identity serves each test; the wrong-key case makes a second one.
     */
    private val identity = AgeWriter.identity()

    @Test
    fun ageFileDecryptsWithItsKeyAndNotAnother() {
        val plain = "recovery document\n".toByteArray()
        val file = AgeWriter.encrypt(identity, plain)
        assertArrayEquals(plain, Age.decrypt(identity, file))
        val e = runCatching { Age.decrypt(AgeWriter.identity(), file) }.exceptionOrNull()
        assertTrue(e is Age.AgeException)
    }

    @Test
    fun agePayloadOverSeveralChunksAndDamageAreCaught() {
        // 150,000 bytes span three 64 KiB chunks: two full ones (131,072 bytes) and a last one of
        // 18,928 bytes.
        val plain = ByteArray(150_000) { (it % 251).toByte() }
        val file = AgeWriter.encrypt(identity, plain)
        assertArrayEquals(plain, Age.decrypt(identity, file))
        // A flipped payload byte fails its chunk; a flipped header byte fails the MAC.
        val payload = file.copyOf().also { it[it.size - 100] = (it[it.size - 100].toInt() xor 1).toByte() }
        assertTrue(runCatching { Age.decrypt(identity, payload) }.exceptionOrNull() is Age.AgeException)
        val header = String(file, Charsets.ISO_8859_1).replaceFirst("\n---", "\n-> grease\n\n---").toByteArray(Charsets.ISO_8859_1)
        assertEquals("header MAC mismatch", runCatching { Age.decrypt(identity, header) }.exceptionOrNull()?.message)
        // The last chunk cannot be dropped.
        val cut = file.copyOf(file.size - (plain.size - 2 * 65536) - 16)
        assertTrue(runCatching { Age.decrypt(identity, cut) }.exceptionOrNull() is Age.AgeException)
    }

    @Test
    fun x25519MatchesRfc7748() {
        val k = hexToBytes("a546e36bf0527c9d3b16154b82465edd62144c0ac1fc5a18506a2244ba449ac4")
        val u = hexToBytes("e6db6867583030db3594c1a424b15f7c726624ec26b3353b10a903a6d0ab1c4c")
        assertEquals("c3da55379de9c6908e94ea4df28d084f32eccf03491c71f754b4075577a28552", toHex(X25519.scalarMult(k, u)))
    }

    @Test
    fun ed25519VerifiesTheJdksSignatures() {
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val pub = pair.public.encoded.copyOfRange(12, 44) // the raw key after the X.509 prefix
        val msg = "seq1-rescue-stick/1|abc".toByteArray()
        val sig = Signature.getInstance("Ed25519").run { initSign(pair.private); update(msg); sign() }
        assertTrue(Ed25519.verify(pub, msg, sig))
        // Appending one byte to the message must break the signature.
        assertFalse(Ed25519.verify(pub, msg + 1, sig))
        // Index 40 is in the second 32-byte half of the 64-byte signature, so flipping a bit there
        // must fail verification.
        assertFalse(Ed25519.verify(pub, msg, sig.copyOf().also { it[40] = (it[40].toInt() xor 4).toByte() }))
    }
}
