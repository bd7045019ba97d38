package net.midevio.kit.core

import kotlin.text.Regex

val HEX64 = Regex("^[0-9a-f]{64}$")

/** Normalise a pubkey that is either 64-hex or `npub`1 → lowercase hex. */
internal fun normalisePubkey(value: String): String {
    val v = value.trim().lowercase()
    // Hex input passes through as is. Anything else must be a valid npub carrying exactly 32
    // bytes.
    if (v.matches(HEX64)) return v
    val (hrp, data) = Bech32.decode(v)
    require(hrp == "npub" && data.size == 32) { "not an npub" }
    return data.joinToString("") { "%02x".format(it.toInt() and 255) }
}
