/*
 * Tests the recovery code against the stub server. A guide sealed with age and signed with Ed25519
 * is fetched and checked. A signed disposability report is parsed and aged. An age file whose key
 * is wrapped to the PIV emulation is opened through YubiKeyOpener. The test's own Ed25519 pair
 * signs both the guide and the report, and signerB64 is the form of its public key that Recover
 * and Disposability are given.
 */
package net.midevio.sessions.app.recover

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.EdECPublicKey
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import net.midevio.kit.core.Age
import net.midevio.kit.core.PivP256
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.app.YubiKeyStandIn
import net.midevio.sessions.app.sign.YubiKeyOpener
import net.midevio.sessions.app.sign.YubiKeySigner
import net.midevio.sessions.core.Piv
import net.midevio.stubs.AgeWriter
import net.midevio.stubs.StubServer
import net.midevio.stubs.feeds
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import javax.crypto.KeyAgreement
import java.security.interfaces.ECPublicKey
import java.math.BigInteger

/** The recovery document, the disposability report, and a file sealed to the YubiKey. */
@RunWith(RobolectricTestRunner::class)
class RecoverTest {
    private lateinit var server: StubServer
    private val signer = KeyPairGenerator.getInstance("Ed25519", "SunEC").generateKeyPair()
    /**
     * An Ed25519 public key is 32 bytes: y little-endian with x's parity in the top bit of the
     * last byte; BigInteger gives y big-endian, so it is reversed and zero-padded at the high end.
     */
    private val signerB64 = Base64.getEncoder().encodeToString((signer.public as EdECPublicKey).point.let { p ->
        val y = p.y.toByteArray().reversedArray()
        ByteArray(32) { if (it < y.size) y[it] else 0 }.also { if (p.isXOdd) it[31] = (it[31].toInt() or 0x80).toByte() }
    })

    /**
     * A signature file holds the base64 signature and a trailing newline.
     */
    private fun sign(b: ByteArray) = (Base64.getEncoder().encodeToString(
        Signature.getInstance("Ed25519", "SunEC").run { initSign(signer.private); update(b); sign() },
    ) + "\n").toByteArray()

    @Before fun setUp() { server = StubServer.start() }
    @After fun tearDown() = server.shutdown()

    @Test
    fun theGuideOpensWithTheSheetAndATamperedSignatureIsRefused() {
        val identity = AgeWriter.identity()
        val guide = "# Rebuild guide\nGenerated 2026-01-02T03:04:05Z\n\n```\nsudo seq1-restore\n```\n".toByteArray()
        server.state.feeds.files["RECOVERY.md.age"] = AgeWriter.encrypt(identity, guide)
        // The signature covers the plaintext guide, not the sealed file.
        server.state.feeds.files["RECOVERY.md.sig"] = sign(guide)
        val base = System.getProperty("sessions.server") + "/dr/"
        val doc = Recover.fetch(OkHttpClient(), base, signerB64, identity)
        assertEquals(String(guide), doc.text)
        assertEquals(Recover.Source.FETCHED, doc.source)
        // The label must match the guide's Generated line, to the minute, in UTC.
        assertEquals("2 JAN 2026 03:04 UTC", Recover.label(doc.generated))

        // Another identity does not open it; a signature over other text is refused.
        assertThrows(Recover.Failure::class.java) { Recover.fetch(OkHttpClient(), base, signerB64, AgeWriter.identity()) }
        // Swapped only after the wrong-identity check, so that check could fail on decryption
        // alone; now the guide opens but its signature covers other text.
        server.state.feeds.files["RECOVERY.md.sig"] = sign("# Rebuild guide\nsomething else".toByteArray())
        val refused = assertThrows(Recover.Failure::class.java) { Recover.fetch(OkHttpClient(), base, signerB64, identity) }
        assertTrue(refused.message!!.startsWith("SIGNATURE DOES NOT MATCH"))
    }

    @Test
    fun disposabilityTurnsStaleAfterThreeHours() {
        val at = Instant.parse("2026-01-02T03:00:00Z")
        val body = """{"format":"seq1-box-disposability/1","host":"seq1-box","generated_at":"2026-01-02T03:00:00Z",
            "disposable":false,"headline":"One store is behind","checks":[{"id":"stores","ok":false,"reason":"behind"},{"id":"drills","ok":true}]}""".toByteArray()
        val snapshot = Disposability.parse(body, sign(body), signerB64)
        // Only checks with ok false are listed as failing.
        assertEquals(listOf("stores"), snapshot.failing.map { it.id })
        // The limit is inclusive: exactly three hours after generated_at is still Amber, one
        // second more is Grey; no snapshot at all is Unknown.
        assertEquals(Disposability.Level.Amber, Disposability.level(snapshot, at.plusSeconds(3 * 3600)))
        assertEquals(Disposability.Level.Grey, Disposability.level(snapshot, at.plusSeconds(3 * 3600 + 1)))
        assertEquals(Disposability.Level.Unknown, Disposability.level(null, at))
        // A report signed by another key is not read at all.
        val other = KeyPairGenerator.getInstance("Ed25519", "SunEC").generateKeyPair()
        val forged = Base64.getEncoder().encodeToString(Signature.getInstance("Ed25519", "SunEC").run { initSign(other.private); update(body); sign() }).toByteArray()
        assertThrows(Disposability.Untrusted::class.java) { Disposability.parse(body, forged, signerB64) }
    }

    @Test
    fun aFileSealedToTheYubiKeyOpensWithThePinAndAWrongPinCountsDown() = runBlocking {
        val card = YubiKeyStandIn(pin = "424242")
        val secret = "AGE-SECRET-KEY-1 of the disk".toByteArray()
        // The file key is wrapped in a custom stanza that only this card's slot key can unwrap.
        val file = AgeWriter.encryptWith(secret) { fileKey -> pivStanza(card, fileKey) }
        val yubiKey = AndroidYubiKey(ApplicationProvider.getApplicationContext())
        // The card is set as the found device directly, so no USB discovery runs.
        yubiKey.found.value = card
        val opener = YubiKeyOpener(yubiKey)

        val wrong = runCatching { opener.open(file, "111111".toCharArray()) {} }.exceptionOrNull()
        // Each wrong PIN costs a try on the card, and the error reports what is left: 2, then 1.
        assertTrue(wrong is Piv.WrongPin && wrong.triesLeft == 2)
        val again = runCatching { opener.open(file, "222222".toCharArray()) {} }.exceptionOrNull()
        assertTrue(again is Piv.WrongPin && again.triesLeft == 1)

        val steps = ArrayList<YubiKeySigner.Step>()
        val opened = opener.open(file, "424242".toCharArray()) { steps.add(it) }
        assertEquals(String(secret), String(opened.plaintext))
        assertEquals(card.serial, opened.serial)
        // The correct PIN restored all three tries.
        assertEquals(3, card.triesLeft)
        // Touch is the only step reported while opening.
        assertEquals(listOf(YubiKeySigner.Step.Touch), steps)
    }

    /** A piv-p256 stanza wrapping [fileKey] for the card's slot key, as age-plugin-yubikey writes one. */
    private fun pivStanza(card: YubiKeyStandIn, fileKey: ByteArray): Pair<String, ByteArray> {
        // An ephemeral P-256 pair does the sending side of ECDH; its compressed public point
        // becomes the stanza's share.
        val eph = KeyPairGenerator.getInstance("EC").apply { initialize(java.security.spec.ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val ephPoint = (eph.public as ECPublicKey).w.let { byteArrayOf(4) + b32(it.affineX) + b32(it.affineY) }
        val share = PivP256.compress(ephPoint)
        // The card's authenticate derives this same secret from the share and its private key,
        // which is why the file opens.
        val shared = KeyAgreement.getInstance("ECDH").run { init(eph.private); doPhase(card.key.public, true); generateSecret() }
        // The wrap key comes from the shared secret, with the share and the card's compressed
        // point joined as context.
        val wrap = Age.hkdf(shared, share + PivP256.compress(card.publicPoint), "")
        // The stanza tag is the first four bytes of SHA-256 over the card's compressed point,
        // tying the stanza to that slot key.
        val tag = MessageDigest.getInstance("SHA-256").digest(PivP256.compress(card.publicPoint)).copyOf(4)
        val b64 = Base64.getEncoder().withoutPadding()
        // Unpadded base64 on the stanza line; the body is the file key sealed under the wrap key.
        return "piv-p256 ${b64.encodeToString(tag)} ${b64.encodeToString(share)}" to AgeWriter.seal(wrap, ByteArray(12), fileKey)
    }

    private fun b32(v: BigInteger): ByteArray = v.toByteArray().let { if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }
}
