package net.midevio.sessions.app.ui

import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import net.midevio.kit.core.toHex
import net.midevio.sessions.core.StickKey

/** The stick-key patch: a framed, version 1 `stick` record placed in the image's spare config block.
 *  Null when the image has no such block, the block is too small, or it is not empty. Runs off the
 *  main thread, as it reads the image. */
internal suspend fun buildStickPatch(image: File, seed: ByteArray, cert: JsonObject): StickKey.Patch? =
    withContext(Dispatchers.IO) {
        val record = buildJsonObject {
            putJsonObject("stick") {
                put("secret", seed.toHex())
                put("cert", cert)
            }
        }.toString().toByteArray(Charsets.UTF_8)
        require(record.size <= 4096) { "the stick record is too large" }
        // The CRC covers the record only, not MAGIC, version or length.
        val crc = CRC32().apply { update(record) }.value
        // MAGIC, version, length, record, CRC32 of the record.
        val frame = StickKey.MAGIC + StickKey.le32(1L) + StickKey.le32(record.size.toLong()) + record +
            StickKey.le32(crc)
        // The frame is MAGIC plus three four-byte fields plus the record, so a 200-byte record
        // needs MAGIC's size plus 212 bytes of room.
        val (offset, room) = StickKey.locateCfg(image) ?: return@withContext null
        if (frame.size > room) return@withContext null
        // Only the frame's own length is read and checked for zeros. The rest of the block's room
        // is not.
        val existing = ByteArray(frame.size)
        RandomAccessFile(image, "r").use { file ->
            file.seek(offset)
            file.readFully(existing)
        }
        // Only a block that is still all zeros may take the record.
        if (existing.any { it != 0.toByte() }) return@withContext null
        StickKey.Patch(offset, frame)
    }
