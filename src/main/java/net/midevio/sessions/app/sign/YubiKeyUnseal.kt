package net.midevio.sessions.app.sign

import com.yubico.yubikit.core.smartcard.SmartCardConnection
import java.math.BigInteger
import net.midevio.kit.core.Age
import net.midevio.kit.core.PivP256
import net.midevio.sessions.app.PivReader
import net.midevio.sessions.core.Piv

/**
 * Opens an age [file] whose key sits in a YubiKey PIV slot (a `piv-p256` stanza among
 * [stanzas]): finds the slot whose key the file is locked to, checks [pin], has the card agree
 * the stanza's key, unwraps the file key and decrypts. [onStep] hears Touch when the card works.
 */
fun SmartCardConnection.unseal(
    pin: CharArray,
    onStep: (YubiKeySigner.Step) -> Unit,
    stanzas: List<Age.Stanza>,
    file: ByteArray,
): YubiKeyOpener.Opened {
    val reader = PivReader(this)
    reader.select()
    val serial = reader.serial()
    val key = Piv.preferredSlots.firstNotNullOfOrNull { slot ->
        val k = reader.slotKey(slot) ?: return@firstNotNullOfOrNull null
        if (PivP256.stanzaFor(stanzas, k.publicKey) != null) k else null
    } ?: error("This YubiKey ($serial) does not hold the key this file is locked to.")
    reader.verifyPin(pin)
    onStep(YubiKeySigner.Step.Touch)
    val match = PivP256.stanzaFor(stanzas, key.publicKey)!!
    val share = runCatching { PivP256.dec.decode(match.args[1]) }.getOrNull()
        ?.takeIf { it.size == 33 && (it[0] == 2.toByte() || it[0] == 3.toByte()) }
        ?: throw Age.AgeException("damaged piv-p256 stanza")
    if (match.body.size != 32) throw Age.AgeException("damaged piv-p256 stanza")
    // Decompress the ephemeral point from y^2 = x^3 - 3x + b (mod p).
    val p = PivP256.P
    val x = BigInteger(1, share.copyOfRange(1, 33))
    require(x < p) { "not a P-256 point" }
    val rhs = x.pow(3).subtract(x.multiply(BigInteger.valueOf(3L))).add(PivP256.B).mod(p)
    var y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p)
    require(y.multiply(y).mod(p) == rhs) { "not a P-256 point" }
    if (y.testBit(0) != (share[0] == 3.toByte())) y = p.subtract(y)
    val shared = reader.ecdh(key.slot, byteArrayOf(4) + bytes32(x) + bytes32(y))
    if (shared.size != 32) throw Age.AgeException("the YubiKey returned a ${shared.size}-byte secret, not 32")
    val wrapKey = Age.hkdf(shared, share + PivP256.compress(key.publicKey), "")
    shared.fill(0)
    val fileKey = try {
        Age.chachaPoly(wrapKey, ByteArray(12), match.body)
    } finally {
        wrapKey.fill(0)
    }
    val plaintext = try {
        Age.decryptWith(file) { fileKey }
    } catch (e: Age.AgeException) {
        error("The YubiKey answered but the file would not open: ${e.message}")
    } finally {
        fileKey.fill(0)
    }
    return YubiKeyOpener.Opened(serial, plaintext)
}

/** [v] as exactly 32 big-endian bytes. */
private fun bytes32(v: BigInteger): ByteArray {
    val b = v.toByteArray()
    return if (b.size >= 32) b.copyOfRange(b.size - 32, b.size) else ByteArray(32 - b.size) + b
}
