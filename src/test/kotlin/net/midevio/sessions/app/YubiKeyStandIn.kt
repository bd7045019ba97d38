/*
 * Emulates a PIV smart card through yubikit's interfaces. Each connection is a Card that parses
 * short APDUs, while the outer object holds the slot key, the PIN and the tries left, which all
 * connections share. A Card must be selected before any other command, and its PIN must be
 * verified on that same Card before general authenticate returns an ECDH secret or an ECDSA
 * signature. requestConnection answers synchronously with a new Card.
 */
package net.midevio.sessions.app

import com.yubico.yubikit.core.Transport
import com.yubico.yubikit.core.YubiKeyConnection
import com.yubico.yubikit.core.YubiKeyDevice
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.core.util.Callback
import com.yubico.yubikit.core.util.Result
import java.io.IOException
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.KeyAgreement
import net.midevio.sessions.core.Ansi

/**
 * Stand-in for a YubiKey (a device these machines lack): a smart card whose PIV applet holds one
 * P-256 key in slot 9d and answers the PIV commands the app's reader sends (select, serial, PIN,
 * metadata, and general authenticate for ECDH and ECDSA) from that key. The PIN has three tries.
 */
class YubiKeyStandIn(private val pin: String = "123456", val serial: Long = 12_345_678L, val slot: Int = 0x9d) : YubiKeyDevice {
    /**
     * A new key pair for each instance, so tests derive recipients from key or publicPoint instead
     * of fixed bytes.
     */
    val key: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * Held outside Card, so wrong PINs count across connections; tests read it to check the count.
     */
    @Volatile var triesLeft = 3

    /** The slot key's public point, uncompressed (65 bytes starting 04). */
    val publicPoint: ByteArray = (key.public as ECPublicKey).w.let { byteArrayOf(4) + b32(it.affineX) + b32(it.affineY) }

    override fun getTransport(): Transport = Transport.USB
    override fun supportsConnection(type: Class<out YubiKeyConnection>): Boolean = type == SmartCardConnection::class.java

    override fun <T : YubiKeyConnection> requestConnection(type: Class<T>, callback: Callback<Result<T, IOException>>) {
        callback.invoke(Result.success(openConnection(type)))
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : YubiKeyConnection> openConnection(type: Class<T>): T = Card() as T

    /** One connection: the PIN counts for the session it was checked in. */
    inner class Card : SmartCardConnection {
        private var selected = false
        private var verified = false

        override fun getTransport(): Transport = Transport.USB
        override fun isExtendedLengthApduSupported(): Boolean = false
        override fun getAtr(): ByteArray = byteArrayOf(0x3b, 0x8d.toByte(), 0x80.toByte(), 0x01)
        override fun close() {}

        override fun sendAndReceive(apdu: ByteArray): ByteArray {
            val ins = apdu[1].toInt() and 0xFF
            val p2 = apdu[3].toInt() and 0xFF
            // Short APDUs only: byte 4 gives the data length and the data follows from byte 5; a
            // bare header yields no data.
            val data = if (apdu.size > 5) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)) else ByteArray(0)
            // Before a successful select, every other command is refused with 6D00.
            if (ins != 0xA4 && !selected) return sw(0x6D00)
            return when (ins) {
                0xA4 -> { selected = data.contentEquals(byteArrayOf(0xa0.toByte(), 0, 0, 3, 8)); if (selected) sw(0x9000) else sw(0x6A82) }
                // Four big-endian bytes: a shorter two's-complement form is padded in front, a
                // longer one keeps its low four bytes.
                0xF8 -> BigInteger.valueOf(serial).toByteArray().let { b -> ByteArray(4 - minOf(4, b.size)) + b.takeLast(4).toByteArray() } + sw(0x9000)
                0x20 -> verify(data)
                // Metadata is answered only for this card's slot, with the public point nested
                // under tags 04 and 86.
                0xF7 -> if (p2 != slot) sw(0x6A82) else
                    Ansi.encode(0x01, byteArrayOf(0x11)) + Ansi.encode(0x04, Ansi.encode(0x86, publicPoint)) + sw(0x9000)
                0x87 -> authenticate(p2, data)
                else -> sw(0x6D00)
            }
        }

        private fun verify(data: ByteArray): ByteArray {
            if (triesLeft == 0) return sw(0x6983)
            // The PIN arrives padded with 0xFF bytes, which are stripped before comparing.
            val typed = String(data.takeWhile { it != 0xFF.toByte() }.toByteArray())
            if (typed != pin) {
                // Example: from 3 tries, a wrong PIN leaves 2 and answers 63C2; the third wrong
                // PIN answers 6983, as does every verify after that.
                triesLeft--
                return if (triesLeft == 0) sw(0x6983) else sw(0x63C0 or triesLeft)
            }
            // A correct PIN restores all three tries and unlocks authenticate on this Card only.
            triesLeft = 3
            verified = true
            return sw(0x9000)
        }

        private fun authenticate(slotAsked: Int, data: ByteArray): ByteArray {
            if (slotAsked != slot) return sw(0x6A82)
            if (!verified) return sw(0x6982)
            // The data is a 7C template; inside it, 85 carries a peer point for ECDH and 81 a
            // digest to sign, and 85 wins if both are present.
            val inner = Ansi.parse(Ansi.parse(data)[0x7C] ?: return sw(0x6A80))
            val result = inner[0x85]?.let { point ->
                // ECDH with the peer's uncompressed point: the x coordinate of the shared point.
                val peer = java.security.KeyFactory.getInstance("EC").generatePublic(
                    java.security.spec.ECPublicKeySpec(
                        java.security.spec.ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65))),
                        (key.public as ECPublicKey).params,
                    ),
                )
                // Java's ECDH secret is the 32-byte x coordinate, the same value the sending side
                // gets from its own private key and this card's public key.
                KeyAgreement.getInstance("ECDH").run { init(key.private); doPhase(peer, true); generateSecret() }
            } ?: inner[0x81]?.let { digest ->
                Signature.getInstance("NONEwithECDSA").run { initSign(key.private); update(digest); sign() }
            } ?: return sw(0x6A80)
            // The secret or signature is returned under 82 inside 7C.
            return Ansi.encode(0x7C, Ansi.encode(0x82, result)) + sw(0x9000)
        }
    }

    private fun sw(code: Int) = byteArrayOf((code shr 8).toByte(), code.toByte())

    /**
     * BigInteger may add a sign byte or drop leading zeros; this gives each coordinate exactly 32
     * bytes.
     */
    private fun b32(v: BigInteger): ByteArray = v.toByteArray().let { if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }
}
