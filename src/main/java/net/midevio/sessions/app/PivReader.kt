package net.midevio.sessions.app

import com.yubico.yubikit.core.smartcard.Apdu
import com.yubico.yubikit.core.smartcard.ApduException
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.core.smartcard.SmartCardProtocol
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.Piv

/**
 * The PIV applet of a YubiKey over one smart-card connection: select it, read the serial, check
 * the PIN, read a slot's P-256 public key, and sign or agree a key with it (the key never leaves
 * the card).
 */
class PivReader(connection: SmartCardConnection) {
    private val protocol = SmartCardProtocol(connection)

    fun select() {
        protocol.select(Piv.AID)
    }

    /** The YubiKey's serial number (GET SERIAL). */
    fun serial(): Long {
        val r = protocol.sendAndReceive(Apdu(0, INS_GET_SERIAL, 0, 0, null))
        require(r.size == 4) { "the YubiKey sent no serial" }
        return r.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
    }

    /**
     * Checks the PIV PIN (up to 8 characters, padded with 0xFF). A wrong PIN throws
     * [Piv.WrongPin] with the tries left; a blocked PIN gives zero tries.
     */
    fun verifyPin(pin: CharArray) {
        val data = ByteArray(8) { 0xFF.toByte() }
        val bytes = String(pin).toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..8) { "The PIN is 1 to 8 characters." }
        bytes.copyInto(data)
        try {
            protocol.sendAndReceive(Apdu(0, INS_VERIFY, 0, PIN_REF, data))
        } catch (e: ApduException) {
            val sw = e.sw.toInt() and 0xFFFF
            when {
                sw and 0xFFF0 == 0x63C0 -> throw Piv.WrongPin(sw and 0x0F)
                sw == SW_BLOCKED -> throw Piv.WrongPin(0)
                else -> throw e
            }
        } finally {
            data.fill(0)
            bytes.fill(0)
        }
    }

    /** The P-256 public key in [slot] (GET METADATA), or null when the slot holds none. */
    fun slotKey(slot: Int): Piv.SlotKey? {
        val r = try {
            protocol.sendAndReceive(Apdu(0, INS_GET_METADATA, 0, slot, null))
        } catch (e: ApduException) {
            if (e.sw.toInt() and 0xFFFF == SW_NOT_FOUND) return null
            throw e
        }
        val meta = Ansi.parse(r)
        if (meta[TAG_ALGORITHM]?.firstOrNull()?.toInt() != ALG_ECCP256) return null
        val point = Ansi.parse(meta[TAG_PUBLIC_KEY] ?: return null)[0x86] ?: return null
        return Piv.SlotKey(slot, point)
    }

    /** An ECDSA signature (DER) over [digest] by the key in [slot]. */
    fun sign(slot: Int, digest: ByteArray): ByteArray = authenticate(slot, 0x81, digest)

    /** The ECDH shared secret of the key in [slot] and the uncompressed [point]. */
    fun ecdh(slot: Int, point: ByteArray): ByteArray = authenticate(slot, 0x85, point)

    // GENERAL AUTHENTICATE: 7C { 82 (empty: response wanted), tag value } -> 7C { 82 result }.
    private fun authenticate(slot: Int, tag: Int, value: ByteArray): ByteArray {
        val request = Ansi.encode(0x7C, Ansi.encode(0x82, ByteArray(0)) + Ansi.encode(tag, value))
        val r = protocol.sendAndReceive(Apdu(0, INS_AUTHENTICATE, ALG_ECCP256, slot, request))
        val outer = Ansi.parse(r)[0x7C] ?: error("the YubiKey answered without a result")
        return Ansi.parse(outer)[0x82] ?: error("the YubiKey answered without a result")
    }

    private companion object {
        const val INS_VERIFY = 0x20
        const val INS_AUTHENTICATE = 0x87
        const val INS_GET_METADATA = 0xF7
        const val INS_GET_SERIAL = 0xF8
        const val PIN_REF = 0x80
        const val ALG_ECCP256 = 0x11
        const val TAG_ALGORITHM = 0x01
        const val TAG_PUBLIC_KEY = 0x04
        const val SW_BLOCKED = 0x6983
        const val SW_NOT_FOUND = 0x6A82
    }
}
