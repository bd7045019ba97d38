/*
 * Simulates a USB flash drive for Robolectric tests. plugIn builds a mass-storage UsbDevice with
 * one bulk IN and one bulk OUT endpoint and registers it with the shadow UsbManager. The
 * Connection shadow routes every bulk transfer to Device. Device parses each 31-byte command
 * wrapper sent to the OUT endpoint, answers from the media file or writes into it, and hands back
 * a 13-byte status on a later IN transfer. media and Device's fields are single process-wide
 * objects, so one stick is modelled at a time and plugIn must run before the app looks for it.
 */
package net.midevio.sessions.app

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for a USB flash stick (a device these machines lack): a USB mass-storage device
 * (class 8, SCSI transparent, bulk-only transport) listed by Robolectric's UsbManager, whose bulk
 * endpoints answer the SCSI commands the app's Bot sends from a file that is the stick's media.
 * Use with `@Config(shadows = [UsbStickStandIn.Connection::class])`.
 */
object UsbStickStandIn {
    /**
     * Block size used both to report capacity and to turn block addresses and counts into byte
     * offsets; a 4 MiB media file shows as 8192 blocks.
     */
    const val BLOCK = 512

    /** The media of the stick plugged in now. */
    @Volatile var media: File? = null

    /** Plugs in a stick whose media is [file], with access granted or not. */
    fun plugIn(context: Context, file: File, granted: Boolean = true): UsbDevice {
        // Set before the device is registered, so a transfer made as soon as the app sees the
        // device already finds the file; Device's fields from an earlier stick are not reset here.
        media = file
        val iface = UsbInterface(0, 0, "Mass Storage", 8, 6, 0x50)
        // 0x81 has the direction bit set and becomes the IN endpoint that Connection sends to
        // Device.into; 0x02 is OUT and goes to Device.out.
        iface.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0)))
        val config = UsbConfiguration(1, "default", 0, 250)
        config.setInterfaces(arrayOf(iface))
        // The constructor is matched reflectively by parameter count and types, so the arguments
        // must stay in its declared order; a mismatch fails only at run time.
        val builder = ReflectionHelpers.callConstructor(
            Class.forName("android.hardware.usb.UsbDevice\$Builder"),
            ClassParameter.from(String::class.java, "/dev/bus/usb/001/002"),
            ClassParameter.from(Int::class.javaPrimitiveType, 0x0781),
            ClassParameter.from(Int::class.javaPrimitiveType, 0x5581),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(String::class.java, "SanDisk"),
            ClassParameter.from(String::class.java, "Ultra"),
            ClassParameter.from(String::class.java, "1.00"),
            ClassParameter.from(Array<UsbConfiguration>::class.java, arrayOf(config)),
            ClassParameter.from(String::class.java, "4C530001231"),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
        )
        // The stick's serial is read through a binder interface; a proxy answers it here.
        val readerType = Class.forName("android.hardware.usb.IUsbSerialReader")
        val reader = java.lang.reflect.Proxy.newProxyInstance(readerType.classLoader, arrayOf(readerType)) { _, method, _ ->
            if (method.name == "getSerial") "4C530001231" else null
        }
        val device = ReflectionHelpers.callInstanceMethod<UsbDevice>(builder, "build", ClassParameter.from(readerType, reader))
        // granted decides whether the shadow UsbManager reports permission for the device, so a
        // refused stick can be tested too.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
        return device
    }

    /** The bulk-only transport of the stick: command blocks in, data either way, status out. */
    private object Device {
        /**
         * Reply bytes waiting for IN transfers after a data-in command, drained in chunks by into.
         */
        private var pendingIn: ByteArray? = null
        /**
         * A pending write: the buffer OUT transfers fill, outAt its byte offset in the media,
         * outFill how much has arrived.
         */
        private var pendingOut: ByteArray? = null
        private var outAt = 0L
        private var outFill = 0
        /**
         * Status to hand back on the next IN transfer once no data is pending; null makes into
         * return -1.
         */
        private var csw: ByteArray? = null
        private var tag = 0

        @Synchronized
        fun out(buffer: ByteArray, offset: Int, length: Int): Int {
            // While a write is pending, OUT transfers are data rather than commands; once the
            // buffer is full it is written at outAt in one go and success is queued.
            val expecting = pendingOut
            if (expecting != null) {
                System.arraycopy(buffer, offset, expecting, outFill, length)
                outFill += length
                if (outFill >= expecting.size) {
                    RandomAccessFile(media!!, "rw").use { it.seek(outAt); it.write(expecting) }
                    pendingOut = null
                    csw = status(0)
                }
                return length
            }
            val cbw = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN)
            // A wrapper must be exactly 31 bytes and open with the bulk-only signature,
            // little-endian; getInt takes an absolute index into the array, hence the added
            // offset.
            if (length != 31 || cbw.getInt(offset) != 0x43425355) return -1
            tag = cbw.getInt(offset + 4)
            // Byte 14 of the wrapper holds the command block's length, and the block starts at
            // byte 15.
            val cdb = buffer.copyOfRange(offset + 15, offset + 15 + buffer[offset + 14])
            val file = media!!
            val blocks = file.length() / BLOCK
            // be32 masks to an unsigned value so addresses at or above 2^31 stay positive; be16
            // reads the big-endian transfer length in blocks.
            fun be32(at: Int) = ByteBuffer.wrap(cdb, at, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL
            fun be16(at: Int) = ((cdb[at].toInt() and 0xFF) shl 8) or (cdb[at + 1].toInt() and 0xFF)
            // Data-in commands queue bytes and hold the status back until they are read,
            // status-only commands queue success at once, and any other command gets status 1.
            when (cdb[0].toInt() and 0xFF) {
                0x00, 0x35 -> csw = status(0)
                0x03 -> pendingIn = ByteArray(18)
                // Last block address, then block size, big-endian: a 4 MiB file answers 8191 and
                // 512, which the host turns back into (8191 + 1) × 512 bytes.
                0x25 -> pendingIn = ByteBuffer.allocate(8).putInt((blocks - 1).toInt()).putInt(BLOCK).array()
                0x28 -> {
                    // Example: a length of 8 at bytes 7–8 and an address of 100 at bytes 2–5 read
                    // 4096 bytes starting at byte 51200 of the media.
                    val data = ByteArray(be16(7) * BLOCK)
                    RandomAccessFile(file, "r").use { it.seek(be32(2) * BLOCK); it.readFully(data) }
                    pendingIn = data
                }
                // Nothing is written yet; the data follows in later OUT transfers and the status
                // only once the buffer fills.
                0x2A -> { pendingOut = ByteArray(be16(7) * BLOCK); outAt = be32(2) * BLOCK; outFill = 0 }
                else -> csw = status(1)
            }
            return length
        }

        @Synchronized
        fun into(buffer: ByteArray, offset: Int, length: Int): Int {
            val data = pendingIn
            if (data != null) {
                // With 4096 bytes pending and a 512-byte request, 512 are returned and 3584 remain
                // for the next call.
                val n = minOf(length, data.size)
                System.arraycopy(data, 0, buffer, offset, n)
                pendingIn = if (n < data.size) data.copyOfRange(n, data.size) else null
                if (pendingIn == null) csw = status(0)
                return n
            }
            // Reading the status consumes it, so a further IN transfer with nothing pending
            // returns -1.
            val s = csw ?: return -1
            csw = null
            System.arraycopy(s, 0, buffer, offset, s.size)
            return s.size
        }

        /**
         * Signature, the command's tag, a zero residue and the status byte, little-endian, 13
         * bytes in all.
         */
        private fun status(code: Int): ByteArray =
            ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag).putInt(0).put(code.toByte()).array()
    }

    /** Robolectric's connection to the stick: its bulk transfers go to [Device]. */
    @Implements(UsbDeviceConnection::class)
    class Connection {
        /**
         * The endpoint's direction picks the route: IN reads replies or status, OUT carries
         * commands or write data. The timeout is not used.
         */
        @Implementation
        protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
            if (endpoint.direction == 0x80) Device.into(buffer, offset, length) else Device.out(buffer, offset, length)

        @Implementation
        protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            bulkTransfer(endpoint, buffer, 0, length, timeout)

        /**
         * Claim, release and close hold no state and report success, since Device keeps everything
         * between connections.
         */
        @Implementation
        protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = true

        @Implementation
        protected fun releaseInterface(intf: UsbInterface): Boolean = true

        @Implementation
        protected fun close() {}
    }
}
