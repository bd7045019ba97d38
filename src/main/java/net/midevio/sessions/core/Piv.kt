package net.midevio.sessions.core

/**
 * The YubiKey's PIV applet.
 */
object Piv {
    /** PIV application AID. */
    val AID = byteArrayOf(0xa0.toByte(), 0x00, 0x00, 0x03, 0x08)

    /** A PIV slot's public key. */
    data class SlotKey(val slot: Int, val publicKey: ByteArray) {
        // Each byte becomes two lowercase hex digits, negative bytes included: bytes 0x0A, 0xFF
        // give "0aff", so the string is always twice the key length.
        val publicKeyHex: String get() = publicKey.joinToString("") { "%02x".format(it) }
    }

    /** A wrong PIN, with the number of tries left before the key locks. */
    class WrongPin(val triesLeft: Int) : Exception(
        if (triesLeft <= 0) "The YubiKey PIN is locked."
        else "Wrong PIN: $triesLeft ${if (triesLeft == 1) "try" else "tries"} left before the key locks."
    )

    /** PIV slots in order of preference. */
    val preferredSlots: List<Int> =
        listOf(0x9c) + (0x82..0x95).toList() + listOf(0x9a, 0x9e, 0x9d)
}
