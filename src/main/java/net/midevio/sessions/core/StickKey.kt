package net.midevio.sessions.core

import net.midevio.kit.core.Ed25519
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.core.toHex
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets

/**
 * Rescue-stick helpers: the stick's ed25519 public key, the SEQ1CFG partition of a disk
 * image, a patched read of that image, and the stick certificate event.
 */
object StickKey {
  internal val rng: SecureRandom = SecureRandom()

  /**
   *  Finds the `SEQ1CFG` partition in a GPT disk image (512-byte sectors) and returns its
   *  byte offset and byte length, or null when there is none or the image can't be read.
   */
  fun locateCfg(image: File): Pair<Long, Long>? = try {
    java.io.RandomAccessFile(image, "r").use { raf ->
      val hdr = ByteArray(512); raf.seek(512); raf.readFully(hdr)
      if (String(hdr, 0, 8, Charsets.US_ASCII) != "EFI PART") return@use null
      // The partition entry array's starting LBA is a 64-bit little-endian field split across two
      // 32-bit reads.
      val arrLba = u32(72, hdr) or (u32(76, hdr) shl 32)
      val nEnt = u32(80, hdr).toInt(); val entSize = u32(84, hdr).toInt()
      // Entries shorter than 128 bytes cannot hold the name field at 56..127, and the count cap
      // bounds the array read to at most 256 entries.
      if (entSize < 128 || nEnt !in 1..256) return@use null
      val arr = ByteArray(nEnt * entSize).also { raf.seek(arrLba * 512); raf.readFully(it) }
      for (i in 0 until nEnt) {
        val b = i * entSize
        // The name is 36 UTF-16LE code units padded with NULs, so the padding is trimmed before
        // comparing.
        if (String(arr, b + 56, 72, Charsets.UTF_16LE).trimEnd('\u0000') != "SEQ1CFG") continue
        fun l64(o: Int): Long = u32(o, arr) or (u32(o + 4, arr) shl 32)
        val first = l64(b + 32); val last = l64(b + 40)
        // LBAs are inclusive, so first 2048 and last 4095 give offset 1048576 and length 2048 *
        // 512 = 1048576; the range must also fit inside the image file.
        return@use if (first > 0 && last >= first && first * 512 + (last - first + 1) * 512 <= raf.length())
          Pair(first * 512, (last - first + 1) * 512) else null
      }
      null
    }
  } catch (_: Throwable) { null }

  // ---- the disk pass-through --------------------------------------------

  /** Bytes that replace the stream's content starting at absolute byte [offset]. */
  class Patch(val offset: Long, val bytes: ByteArray)

  /**
   *  Opens [dev] with a 1 MiB buffer. With a [patch], the bytes in its range are replaced
   *  by the patch's bytes as they are read; mark/reset is not supported then.
   */
  fun open(dev: File, patch: Patch?): FilterInputStream {
    val raw = BufferedInputStream(FileInputStream(dev), 1 shl 20)
    if (patch == null) return raw
    return object : FilterInputStream(raw) {
      var pos = 0L
      /**
       * Single-byte reads go through the array read so the patch applies and pos advances.
       */
      override fun read(): Int { val b = ByteArray(1); return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xFF }
      override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n > 0) {
          // This is the overlap of the bytes just read with the patch range. For pos 1000, n 100,
          // offset 1050 and size 10, buffer indexes 50..59 are replaced; when hi <= lo nothing is.
          val lo = max(pos, patch.offset); val hi = min(pos + n, patch.offset + patch.bytes.size)
          for (i in lo until hi) b[off + (i - pos).toInt()] = patch.bytes[(i - patch.offset).toInt()]
          // pos advances only after patching, because the buffer indexes above are relative to the
          // old pos.
          pos += n
        }
        return n
      }
      /**
       * A reset would rewind the underlying stream but not pos, which would misplace the patch.
       */
      override fun markSupported() = false
      /**
       * Skipped bytes still count, so pos stays an absolute offset.
       */
      override fun skip(k: Long): Long { val s = super.skip(k); pos += s; return s }
    }
  }

  // ---- the certificate event --------------------------------------------

  /** The unsigned stick certificate event (kind 27303) as compact JSON. */
  fun unsignedCert(pubkey: String, stickPubHex: String, imageSha256: String, createdAt: Long): String {
    // The image hash is lowercased before the check, but the stick key must already be lowercase.
    require(hex64(stickPubHex) && hex64(imageSha256.lowercase())) { "stick key and image hash must be 64 lowercase hex" }
    val o = LinkedHashMap<String, JsonElement>()
    o["pubkey"] = JsonPrimitive(pubkey); o["created_at"] = JsonPrimitive(createdAt)
    o["kind"] = JsonPrimitive(27303)
    o["tags"] = JsonArray(listOf(
      listOf("purpose", "seq1-rescue-stick/1"), listOf("stick", stickPubHex), listOf("image", imageSha256.lowercase()),
    ).map { JsonArray(it.map(::JsonPrimitive)) })
    o["content"] = JsonPrimitive("")
    return JsonObject(o).toString()
  }

  /** Verify the signer's reply: the event must match the unsigned draft on pubkey,
   *  created_at, kind, tags and content, and carry a signature that verifies. */
  fun checkSignedCert(signedJson: String, unsignedJson: String): JsonObject {
    val signed = runCatching { json.parseToJsonElement(signedJson).jsonObject }.getOrNull()
      ?: error("The signer returned something that is not an event.")
    val draft = json.parseToJsonElement(unsignedJson).jsonObject
    for (k in listOf("pubkey", "created_at", "kind", "tags", "content"))
      // Fields are compared as JSON values, so tags must match in order and content; id and sig
      // are not compared.
      if (signed[k] != draft[k]) error("The signer changed the stick certificate (" + k + ").")
    if (!verifiesAsEvent(signed)) error("The signed stick certificate does not verify.")
    return signed
  }

  /** True when [event] is a well-formed kind 27303 event whose id and signature verify. */
  internal fun verifiesAsEvent(event: JsonObject): Boolean = runCatching {
    val pubkey = event["pubkey"]!!.jsonPrimitive.content
    // A non-integer created_at fails. A missing field throws, and runCatching turns that into
    // false.
    val createdAt = event["created_at"]!!.jsonPrimitive.longOrNull ?: return false
    val tags = event["tags"]!!.jsonArray
    val content = event["content"]!!.jsonPrimitive.content
    val id = event["id"]?.jsonPrimitive?.contentOrNull ?: ""
    val sig = event["sig"]?.jsonPrimitive?.contentOrNull ?: ""
    NostrEvents.verify(pubkey, createdAt, 27303, tags, content, id, sig)
  }.getOrDefault(false)

  // ---- stick keys -----------------------------------------------------------

  /** The ed25519 public key of a 32-byte seed, as hex: RFC 8032 key derivation and point
   *  encoding (y little-endian, the parity of x in bit 255). */
  internal fun publicHex(seed: ByteArray): String {
    require(seed.size == 32) { "an ed25519 seed is 32 bytes" }
    val h = MessageDigest.getInstance("SHA-512").apply { update(seed) }.digest()
    val a = h.copyOfRange(0, 32)
    // RFC 8032 clamping clears the low 3 bits, clears bit 255 and sets bit 254.
    a[0] = (a[0].toInt() and 0xf8).toByte(); a[31] = ((a[31].toInt() and 0x7f) or 0x40).toByte()
    val A = Ed25519.mul(Ed25519.G, Ed25519.leInt(a))
    val p = Ed25519.P
    // Dividing by z converts the projective point to affine x and y.
    val zInv = A.z.modInverse(p)
    val x = A.x.multiply(zInv) % p
    val y = A.y.multiply(zInv) % p
    val out = ByteArray(32)
    val yb = y.toByteArray()
    // BigInteger bytes are big-endian and may carry a leading sign byte. Reversing them gives
    // little-endian order, and j >= 32 drops that sign byte.
    for (i in yb.indices) { val j = yb.size - 1 - i; if (j < 32) out[j] = yb[i] }
    if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()  // the parity of x goes in bit 255
    return out.toHex()
  }

  // ---- plumbing -----------------------------------------------------------

  internal val MAGIC = "SEQ1CFG1".toByteArray(Charsets.US_ASCII)

  internal fun le32(n: Long) = ByteArray(4) { ((n shr (8 * it)) and 0xFF).toByte() }
  /** Little-endian unsigned 32-bit value of [b] at [p]. */
  private fun u32(p: Int, b: ByteArray): Long = (0..3).fold(0L) { acc, i -> acc or ((b[p + i].toLong() and 0xFF) shl (i * 8)) }
  internal fun hex64(h: String) = h.length == 64 && h.all { it in '0'..'9' || it in 'a'..'f' }
}
