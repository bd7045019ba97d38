package net.midevio.kit.core

import java.security.MessageDigest

/** Hex string to bytes (throws on odd length or non-hex). */
internal fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "odd hex length" }
    // Two hex characters per byte, so "ff" gives 255, stored as -1.
    return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/** The same helpers, called as functions. */
@JvmName("hexToBytesOf")
internal fun hexToBytes(hex: String): ByteArray = hex.hexToBytes()

@JvmName("toHexOf")
internal fun toHex(bytes: ByteArray): String = bytes.toHex()

/** Bytes to a lowercase hex string. */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

/** JVM SHA-256. */
internal fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
