/*
 * Checks how PrincipalKey reads a private key from its text forms: twelve words through nip06, a
 * bech32 nsec, hex, and SeedQR digits. Each form yields a parse result tagged with a source
 * string. The tests compare against the known secret for the published phrase, round-trip words
 * from entropyToWords, and expect PrincipalKey.InvalidKey for malformed input.
 */
package net.midevio.sessions.core

import net.midevio.kit.core.Bech32
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.toHex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PrincipalKeyTest {
    // NIP-06's published vector.
    private val phrase = "leader monkey parrot ring guide accident before fence cannon height naive bean"
    private val secret = "7f7214f54b9d3cf6fc3f0d55392826736fa01f5109ea820a83ec9812bfbac0a9"

    @Test
    fun wordsGiveTheNip06KeyEachTime() {
        val words = phrase.split(" ")
        assertEquals(secret, toHex(PrincipalKey.nip06(words)))
        assertArrayEquals(PrincipalKey.nip06(words), PrincipalKey.nip06(words))
        // The parser reads the same words, however they are typed, to the same key.
        val parsed = PrincipalKey.parse("  " + phrase.uppercase().replace(" ", "\n ") + " ")
        assertEquals("words", parsed.source)
        assertEquals(secret, toHex(parsed.secret))
        assertEquals(PrincipalKey.parse(phrase), parsed)
    }

    @Test
    fun newWordsCheckBackToOneKey() {
        // The entropy is a fixed fill (bytes 5, 42, 79, …) rather than random, so the run repeats;
        // 16 bytes give the 12 words asserted below.
        val entropy = ByteArray(16) { (it * 37 + 5).toByte() }
        val words = PrincipalKey.entropyToWords(entropy)
        assertEquals(12, words.size)
        val key = DeviceKey(PrincipalKey.nip06(words))
        // The words go through parse and through nip06, and must give the same pubkey.
        assertEquals(key.pubkey, DeviceKey(PrincipalKey.parse(words.joinToString(" ")).secret).pubkey)
        // The checksum catches a swapped pair of words.
        val swapped = words.toMutableList().also { val t = it[0]; it[0] = it[1]; it[1] = t }
        // If the first two words are the same, the swap changes nothing and the list stays valid,
        // so the check is skipped.
        if (swapped != words) assertThrows(PrincipalKey.InvalidKey::class.java) { PrincipalKey.nip06(swapped) }
        // An unknown final word must be refused.
        assertThrows(PrincipalKey.InvalidKey::class.java) { PrincipalKey.nip06(words.dropLast(1) + "notaword") }
    }

    @Test
    fun nsecHexAndSeedQrReadAsTheirKinds() {
        val bytes = net.midevio.kit.core.hexToBytes(secret)
        val nsec = PrincipalKey.parse(Bech32.encode("nsec", bytes))
        assertEquals("nsec", nsec.source)
        assertEquals(secret, toHex(nsec.secret))
        assertEquals("hex", PrincipalKey.parse(secret.uppercase()).source)
        // SeedQR: each word's index as four digits.
        val digits = phrase.split(" ").joinToString("") { "%04d".format(PrincipalKey.words.indexOf(it)) }
        val seedqr = PrincipalKey.parse(digits)
        assertEquals("seedqr", seedqr.source)
        assertEquals(secret, toHex(seedqr.secret))
        // The hex reading of the same secret must not equal the SeedQR reading.
        assertNotEquals(PrincipalKey.parse(secret), seedqr)
        // Two plain words are neither a valid phrase, an nsec, hex nor SeedQR digits.
        assertThrows(PrincipalKey.InvalidKey::class.java) { PrincipalKey.parse("hello there") }
        assertThrows(PrincipalKey.InvalidKey::class.java) { PrincipalKey.parse("0".repeat(64)) }
    }
}
