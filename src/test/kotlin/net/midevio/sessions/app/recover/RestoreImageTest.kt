/*
 * Tests RestoreImage against the stub's feed and UsbStickWriter against the USB emulation. Images
 * are published with a co-signature from owner, a DeviceKey with fixed bytes. refresh must resume
 * a cut download. It must keep the held image when a byte or the co-signer is wrong. The second
 * test plugs in a zeroed media file, writes an image patched with the stick's own key, and
 * compares the media with the patched stream.
 */
package net.midevio.sessions.app.recover

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.WriterException
import java.io.File
import kotlinx.coroutines.runBlocking
import net.midevio.kit.core.DeviceKey
import net.midevio.sessions.app.UsbStickStandIn
import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.ui.buildStickPatch
import net.midevio.sessions.app.ui.expectedHash
import net.midevio.sessions.core.StickKey
import net.midevio.stubs.StubServer
import net.midevio.stubs.cosign
import net.midevio.stubs.feeds
import net.midevio.stubs.stickImage
import kotlinx.serialization.json.jsonObject
import net.midevio.sessions.core.json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The restore image fetched, resumed, verified against its signatures, and written to a stick. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbStickStandIn.Connection::class])
class RestoreImageTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StubServer
    /**
     * Fixed key bytes, so the owner's public key is the same on every run.
     */
    private val owner = DeviceKey(ByteArray(32) { (it + 1).toByte() })
    private val feed get() = server.state.feeds.amd64
    private val base get() = System.getProperty("sessions.server") + "/dr/restore-image/"

    @Before fun setUp() { server = StubServer.start() }
    @After fun tearDown() = server.shutdown()

    /**
     * Each published image is co-signed by owner, the key refresh is told to accept.
     */
    private fun publish(version: String, bytes: ByteArray) =
        feed.publish(version, bytes).also { it.cosign = cosign(owner, it) }

    @Test
    fun theImageResumesAfterACutVerifiesAndAChangedByteIsRefused() {
        val dir = tmp.newFolder()
        val bytes = stickImage(1 shl 20, 3)
        publish("2026.02.1", bytes)
        // The stub cuts off the next download part way, forcing refresh to resume it.
        feed.cutNext = true
        val outcome = RestoreImage.refresh(dir, OkHttpClient(), owner.pubkey, base, server.state.feeds.key.publicB64)
        assertTrue(outcome is RestoreImage.Outcome.Updated)
        // The first pull was cut off; the second asked for the rest only.
        assertEquals("", feed.ranges[0])
        // An empty first entry means no Range header was sent; the second asks from a non-zero
        // byte to the end.
        assertTrue(feed.ranges[1].matches(Regex("bytes=[1-9][0-9]*-")))
        assertArrayEquals(bytes, File(dir, "restore-image/current/restore.img").readBytes())
        assertEquals("2026.02.1", RestoreImage.held(dir, owner.pubkey, server.state.feeds.key.publicB64)!!.version)

        // A mirror that changes one byte of the next image: refused, the held image stays.
        publish("2026.02.2", stickImage(1 shl 20, 4))
        // One byte inside the image is changed as served, so only the signature check can notice.
        feed.changeByteAt = 4096 * 100
        val refused = assertThrows(WriterException::class.java) {
            RestoreImage.refresh(dir, OkHttpClient(), owner.pubkey, base, server.state.feeds.key.publicB64)
        }
        assertTrue(refused.message!!.contains("does not match its signature"))
        // The refused refresh left the held version in place.
        assertEquals("2026.02.1", RestoreImage.held(dir, owner.pubkey, server.state.feeds.key.publicB64)!!.version)
        // An image co-signed by someone else is not taken either.
        feed.changeByteAt = null
        // A co-signature over the unchanged image, made by a key other than owner.
        feed.current!!.cosign = cosign(DeviceKey(ByteArray(32) { 9 }), feed.current!!)
        assertThrows(WriterException::class.java) {
            RestoreImage.refresh(dir, OkHttpClient(), owner.pubkey, base, server.state.feeds.key.publicB64)
        }
    }

    @Test
    fun theStickIsWrittenWithItsKeyAndReadsBackEqual() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val image = tmp.newFile("restore.img").apply { writeBytes(stickImage(1 shl 20, 5)) }
        val media = tmp.newFile("stick.bin").apply { writeBytes(ByteArray(4 shl 20)) }
        UsbStickStandIn.plugIn(ctx, media)
        val writer = UsbStickWriter(ctx)
        val target = writer.targets().single()
        // The stick's capacity reply for this 4 MiB file, last block 8191 with 512-byte blocks,
        // gives exactly these bytes.
        assertEquals(4L shl 20, target.bytes)

        // The stick's own key goes into the image's empty config block, certified by the owner.
        val seed = ByteArray(32) { 7 }
        val cert = json.parseToJsonElement(runBlocking {
            owner.signEvent(StickKey.unsignedCert(owner.pubkey, StickKey.publicHex(seed), "ab".repeat(32), 1_700_000_000))
        }).jsonObject
        val patch = buildStickPatch(image, seed, cert)!!
        // Built directly rather than fetched, so expectedHash can be given this image together
        // with its patch.
        val cached = RestoreImage.Cached(RestoreImage.Pointer("v", "restore.img", "m", "ab".repeat(32), "", image.length(), null), image)
        val progress = ArrayList<Float>()
        // A null result means the write, including its check against the expected hash, succeeded.
        val problem = writer.write(target, image.length(), image, patch, { progress.add(it) }, expectedHash(cached, patch))
        assertNull(problem)
        assertEquals(1f, progress.last(), 0.001f)
        // The media is larger than the image, so only its first image.length bytes are compared.
        val written = media.readBytes().copyOf(image.length().toInt())
        val expected = StickKey.open(image, patch).use { it.readBytes() }
        assertArrayEquals(expected, written)
        // The config block now carries the framed record; the rest is the image as signed.
        assertArrayEquals(StickKey.MAGIC, written.copyOfRange(patch.offset.toInt(), patch.offset.toInt() + 8))
        // Everything before the config block is the unpatched image byte for byte.
        assertArrayEquals(image.readBytes().copyOf(patch.offset.toInt()), written.copyOf(patch.offset.toInt()))
    }
}
