/*
 * Finds USB mass-storage sticks, reports their sizes and writes a disk image to one at the raw
 * block level. Listing probes each permitted stick once through the nested transport class and
 * caches the byte size under name#id. Writing gets permission first, then checks the capacity
 * against the picked target. It streams the image in chunks of about 64 KiB, flushes the cache,
 * and reads the data back into a SHA-256 that is compared with the expected hash. Every failure
 * comes back as a message string rather than an exception.
 */
package net.midevio.sessions.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.core.StickKey

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Writes the stick image onto a USB flash drive over USB mass
 * storage with SCSI commands. The image is streamed through
 * StickKey and hashed when it is read back.
 */
class UsbStickWriter(private val ctx: Context) {

    /**
     * Looked up again on each access; the !! turns a missing USB service into an immediate crash.
     */
    private val usb get() = ctx.getSystemService(UsbManager::class.java)!!

    /** Size in bytes per device, keyed by name and id, probed once each. */
    private val sizes = java.util.concurrent.ConcurrentHashMap<String, Long>()

    private fun massStorage(device: UsbDevice): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Class 8, subclass 6, protocol 0x50 is the USB standard triple for mass storage using
            // SCSI transparent commands over bulk-only transport; only the first matching
            // interface is used.
            if (iface.interfaceClass == 8 && iface.interfaceSubclass == 6 && iface.interfaceProtocol == 0x50)
                return iface
        }
        return null
    }

    /** Mass storage devices, with their size once permission is granted. */
    suspend fun targets(): List<StickTarget> = withContext(Dispatchers.IO) {
        val devices = usb.deviceList.values.filter { massStorage(it) != null }
        // Forget the sizes of sticks that are no longer attached.
        sizes.keys.retainAll(devices.map { "${it.deviceName}#${it.deviceId}" }.toSet())
        devices.mapNotNull { device ->
            val name = listOfNotNull(
                device.manufacturerName?.trim(),
                device.productName?.trim(),
            ).joinToString(" ").ifBlank { "USB stick" }
            // Without permission the device cannot be opened, so it is listed with size 0 and the
            // last flag set instead of being probed.
            if (!usb.hasPermission(device))
                return@mapNotNull StickTarget(device.deviceName, name, 0L, true)
            val key = "${device.deviceName}#${device.deviceId}"
            // The cache means each stick is opened only once per attachment; a probe that throws
            // yields null, is not cached, and is tried again on the next listing.
            val bytes = sizes[key] ?: runCatching {
                val iface = massStorage(device)!!
                Bot.open(usb, device, iface).use { bot ->
                    bot.ready()
                    val (blocks, size) = bot.capacity()
                    // For example, 15,728,640 blocks of 512 bytes gives 8,053,063,680 bytes.
                    blocks * size
                }
            }.getOrNull()?.also { sizes[key] = it }
            // Skip anything bigger than 256 GB.
            if (bytes == null || bytes <= 0 || bytes > 256L * 1000 * 1000 * 1000) return@mapNotNull null
            // Only permitted sticks with a probed size between 1 byte and 256 GB reach this line.
            StickTarget(device.deviceName, name, bytes, false)
        }
    }

    /** The attached sticks, listed again every two seconds while collected. */
    val sticks: Flow<List<StickTarget>> = flow {
        while (true) {
            // A failed listing emits an empty list instead of ending the flow, which runs until
            // its collector is cancelled.
            emit(runCatching { targets() }.getOrDefault(emptyList()))
            delay(2_000)
        }
    }

    /** Asks the user to let Sessions use [target]; the next listing shows the answer. */
    fun requestAccess(target: StickTarget) {
        val device = usb.deviceList[target.id] ?: return
        // From API 31 on, the broadcast PendingIntent must be mutable so the system can add the
        // permission-granted extra.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val action = ctx.packageName + ".USB_PERMISSION"
        usb.requestPermission(device, PendingIntent.getBroadcast(ctx, 0, Intent(action).setPackage(ctx.packageName), flags))
    }

    /**
     * Write the image, then read it back and compare the hash.
     * Returns null on success or the error message. [progress]
     * runs from 0 to 1.
     */
    suspend fun write(
        target: StickTarget,
        bytes: Long,
        image: File,
        patch: StickKey.Patch,
        progress: (Float) -> Unit,
        sha256: String,
    ): String? = withContext(Dispatchers.IO) {
        val device = usb.deviceList[target.id]
            ?: return@withContext "The stick is gone. Plug it back in, then tap Write again."
        // The receiver is registered before requestPermission is called, so the answer broadcast
        // cannot arrive before anyone is listening.
        if (!usb.hasPermission(device)) {
            val granted = withContext(Dispatchers.Main) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    val action = ctx.packageName + ".USB_PERMISSION"
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            // The receiver removes itself on the first answer; resuming only while
                            // active keeps a late answer after cancellation from resuming twice.
                            runCatching { ctx.unregisterReceiver(this) }
                            if (cont.isActive)
                                cont.resume(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { }
                        }
                    }
                    ContextCompat.registerReceiver(
                        ctx, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED,
                    )
                    val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                    val pending = PendingIntent.getBroadcast(
                        ctx, 0, Intent(action).setPackage(ctx.packageName),
                        flags,
                    )
                    usb.requestPermission(device, pending)
                    // If the caller is cancelled while the dialog is open, the receiver is
                    // unregistered so it does not leak.
                    cont.invokeOnCancellation { runCatching { ctx.unregisterReceiver(receiver) } }
                }
            }
            if (!granted) return@withContext "Sessions needs permission to use the stick. Tap Write again and allow it."
        }
        val iface = massStorage(device)
            ?: return@withContext "That device is not a USB stick. Plug in the stick, then tap Write again."
        try {
            // use is inline, so the early return@withContext lines below still close the
            // connection and release the interface.
            Bot.open(usb, device, iface).use { bot ->
            bot.ready()
            // Re-read the capacity and refuse a stick that does not
            // match the one that was picked.
            val now = bot.capacity()
            // Stick identity is judged only by the exact byte capacity recorded when the target
            // was listed.
            if (now.first * now.second != target.bytes)
                return@withContext "A different stick is plugged in now. Tap Write again and pick the stick."
            if (bytes > now.first * now.second)
                // For example, a 1,500,000-byte image asks for 1,500,000 / 1,000,000 + 1 = 2 MB.
                return@withContext "That stick is too small. Use a stick of at least ${bytes / 1_000_000 + 1} MB."
            val blockSize = now.second.toInt()
            // With 512-byte blocks a chunk is 128 blocks (64 KiB); with 4096-byte blocks it is 16.
            // Block sizes above 65536 still move one block per command. The count always fits the
            // 16-bit field of the command block.
            val blocks = (65536 / now.second).toInt().coerceAtLeast(1)
            val buffer = ByteArray(blocks * blockSize)
            // The block count rounds up: 1,000,000 bytes at 512 per block needs 1954 blocks,
            // written as 15 chunks of 128 and a last chunk of 34.
            val total = (bytes + now.second - 1) / now.second
            StickKey.open(image, patch).use { stream ->
                var written = 0L
                while (written < total) {
                    val n = minOf(blocks.toLong(), total - written).toInt()
                    // Zero the chunk, then fill it from the stream until it ends.
                    buffer.fill(0, 0, n * blockSize)
                    var filled = 0
                    while (filled < n * blockSize) {
                        val got = stream.read(buffer, filled, n * blockSize - filled)
                        // Once the stream ends, the rest of the chunk keeps the zeros set above,
                        // so the final partial block is padded.
                        if (got < 0) break
                        filled += got
                    }
                    // 0x2A is SCSI WRITE(10). Any nonzero status aborts through the catch below.
                    if (bot.command(Bot.rw(0x2A, n, written), n * blockSize, false, buffer) != 0)
                        error("write refused at block $written")
                    written += n
                    // Writing fills the first 90% of progress, and read-back fills the rest.
                    progress(written * 0.9f / total)
                }
            }
            // The cache is flushed before reading back so the readback is not served only from the
            // stick's write cache; its status is not checked.
            bot.command(byteArrayOf(0x35, 0, 0, 0, 0, 0, 0, 0, 0, 0), 0, false, null) // synchronize cache
            val sha = MessageDigest.getInstance("SHA-256")
            var remaining = bytes
            var read = 0L
            while (read < total) {
                val n = minOf(blocks.toLong(), total - read).toInt()
                // 0x28 is SCSI READ(10), reading the same block ranges that were written.
                if (bot.command(Bot.rw(0x28, n, read), n * blockSize, true, buffer) != 0)
                    error("read refused at block $read")
                // Only the image's own bytes are hashed. In the 1,000,000-byte example, the last
                // 448 padding bytes of block 1953 are left out.
                val count = minOf(remaining, (n * blockSize).toLong()).toInt()
                sha.update(buffer, 0, count)
                remaining -= count
                read += n
                progress(0.9f + read * 0.1f / total)
            }
            // This produces lower-case hex, so the expected sha256 must be lower-case to match.
            val actual = sha.digest().joinToString("") { "%02x".format(it) }
            if (actual != sha256)
                return@withContext "The stick did not read back correctly. Try another stick, then tap Write again."
            }
            // Null means success; any exception, including the error() calls here and in Bot,
            // becomes the message in the catch.
            null
        } catch (e: Exception) {
            "Writing the stick failed (${e.message}). Unplug it, plug it back in and tap Write again; if it fails twice, try another stick."
        }
    }

    /**
     * Bulk-only transport with SCSI transparent commands, the
     * ordinary flash stick interface.
     */
    class Bot(
        private val conn: UsbDeviceConnection,
        private val iface: UsbInterface,
        private val out: UsbEndpoint,
        private val inp: UsbEndpoint,
    ) : AutoCloseable {

        /**
         * Increased for each command and echoed in the status wrapper, so a reply belonging to
         * another command is detected.
         */
        private var tag = 1

        override fun close() {
            // A failed release is ignored so the connection is still closed.
            runCatching { conn.releaseInterface(iface) }
            conn.close()
        }

        companion object {
            fun open(usb: UsbManager, device: UsbDevice, iface: UsbInterface): Bot {
                var out: UsbEndpoint? = null
                var inp: UsbEndpoint? = null
                for (i in 0 until iface.endpointCount) {
                    val e = iface.getEndpoint(i)
                    if (e.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    // Any bulk endpoint that is not OUT is taken as IN; if several exist, the last
                    // of each direction wins.
                    if (e.direction == UsbConstants.USB_DIR_OUT) out = e else inp = e
                }
                val o = out ?: error("no bulk out endpoint")
                val i = inp ?: error("no bulk in endpoint")
                val conn = usb.openDevice(device) ?: error("cannot open device")
                // Passing force=true detaches any kernel driver bound to the interface. The
                // connection is closed before throwing so it is not leaked.
                if (!conn.claimInterface(iface, true)) {
                    conn.close()
                    error("cannot claim the stick")
                }
                return Bot(conn, iface, o, i)
            }

            /** READ(10)/WRITE(10) command block: 32-bit LBA and 16-bit block count. */
            fun rw(opcode: Int, blocks: Int, lba: Long): ByteArray = byteArrayOf(
                opcode.toByte(), 0,
                (lba ushr 24).toByte(), (lba ushr 16).toByte(), (lba ushr 8).toByte(), lba.toByte(),
                0, (blocks ushr 8).toByte(), blocks.toByte(), 0,
            )
        }

        /** Block count and block size. */
        fun capacity(): Pair<Long, Long> {
            val reply = ByteArray(8)
            // Opcode 0x25 is READ CAPACITY(10), which replies with the last block address and the
            // block length, both big-endian.
            if (command(byteArrayOf(0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0), 8, true, reply) != 0)
                error("cannot read the stick's size")
            val b = ByteBuffer.wrap(reply).order(ByteOrder.BIG_ENDIAN)
            // Both fields are read as unsigned 32-bit numbers. Adding 1 turns the last address
            // into a count: a last LBA of 0x00EFFFFF gives 15,728,640 blocks.
            return (b.getInt(0).toLong() and 0xFFFFFFFFL) + 1 to (b.getInt(4).toLong() and 0xFFFFFFFFL)
        }

        /** Retry TEST UNIT READY, reading sense after each refusal. */
        fun ready() {
            // This makes up to 10 attempts, 300 ms apart, so it gives up after about 3 seconds.
            repeat(10) {
                // An all-zero 6-byte block is TEST UNIT READY (opcode 0), and status 0 means
                // ready.
                if (command(ByteArray(6), 0, false, null) == 0) return
                // REQUEST SENSE (0x03) collects the 18 bytes of sense data the refusal left
                // pending, and the data is discarded.
                command(byteArrayOf(0x03, 0, 0, 0, 18, 0), 18, true, ByteArray(18))
                Thread.sleep(300)
            }
            error("the stick is not ready")
        }

        /** One command; returns the SCSI status byte. */
        fun command(cdb: ByteArray, dataLength: Int, dataIn: Boolean, data: ByteArray?): Int {
            // The command wrapper is 31 bytes: the signature, this tag, the data length, 0x80 in
            // the flags for device-to-host, LUN 0, the command length, and the command padded to
            // 16 bytes.
            val twg = tag++
            val cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x43425355) // "USBC"
                .putInt(twg)
                .putInt(dataLength)
                .put(if (dataIn) 0x80.toByte() else 0)
                .put(0) // lun
                .put(cdb.size.toByte())
                .put(cdb.copyOf(16))
                .array()
            if (conn.bulkTransfer(out, cbw, cbw.size, 5000) != cbw.size)
                error("USB command not accepted")
            val dataEnd = if (dataIn) inp else out
            if (dataLength > 0 && data != null) {
                var moved = 0
                while (moved < dataLength) {
                    // Data moves in pieces of at most 16 KiB into or out of data at the running
                    // offset, with a 20-second timeout per piece.
                    val want = minOf(16_384, dataLength - moved)
                    val got = conn.bulkTransfer(dataEnd, data, moved, want, 20_000)
                    if (got < 0) error("USB transfer failed")
                    // A zero-length IN transfer means the device sent less than asked, so the data
                    // phase ends early.
                    if (got == 0 && dataEnd.direction == UsbConstants.USB_DIR_IN) break
                    moved += got
                }
            }
            val status = ByteArray(13)
            val n = conn.bulkTransfer(inp, status, status.size, 20_000)
            // A second read is attempted when the first one does not return the full 13-byte
            // status wrapper.
            val got = if (n == status.size) n else conn.bulkTransfer(inp, status, status.size, 20_000)
            if (got != status.size) error("no USB status")
            val s = ByteBuffer.wrap(status).order(ByteOrder.LITTLE_ENDIAN)
            // The reply must carry the USBS signature and the same tag, or the command and reply
            // are out of step.
            if (s.getInt(0) != 0x53425355 || s.getInt(4) != twg) error("USB status out of step")
            // Byte 12 of the status wrapper is the command status, and 0 means the command passed.
            return status[12].toInt()
        }
    }
}
