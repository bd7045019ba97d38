/*
 * Checks ClientReporter's store-and-forward path under Robolectric. A reported error is first
 * written as a file under the kit's storage directory. drain sends the saved file through the
 * installed sender and removes the file once the send succeeds. install swaps the sender: first
 * one that throws IOException, then one that records each report.
 */
package net.midevio.kit.ui

import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import net.midevio.kit.core.ClientReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientReporterTest {
    /**
     * The path is a getter, so it is read from Kit on each access and not when the test is
     * constructed.
     */
    private val dir get() = File(Kit.require().storageDir, "client-reports")

    /**
     * Polls every 20 ms for up to five seconds; when time runs out, check throws
     * IllegalStateException.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun aReportIsSavedThenSentOnceAndDropped() {
        val sent = CopyOnWriteArrayList<ClientReport>()
        // Offline first: the report stays on disk.
        ClientReporter.install { throw IOException("offline") }
        ClientReporter.error("Feed.poll", IllegalStateException("bad frame"))
        waitFor("the saved report") { dir.listFiles()?.size == 1 }
        // The extra pause shows that the failed send neither deleted the file nor wrote a second
        // one.
        Thread.sleep(200)
        assertEquals(1, dir.listFiles()!!.size)

        // Back online: the next drain sends it once and drops the file.
        ClientReporter.install { sent.add(it) }
        ClientReporter.drain()
        waitFor("the send") { sent.size == 1 && dir.listFiles().isNullOrEmpty() }
        ClientReporter.drain()
        Thread.sleep(200)
        assertEquals(1, sent.size)
        val r = sent.single()
        assertEquals("error", r.kind)
        // The message joins the place and the exception's message with ": ".
        assertEquals("Feed.poll: bad frame", r.message)
        assertTrue(r.detail.contains("IllegalStateException"))

        // The same error again within the window is not reported twice; a connectivity error never.
        ClientReporter.error("Feed.poll", IllegalStateException("bad frame"))
        ClientReporter.error("Feed.poll", IOException("no route"))
        Thread.sleep(300)
        assertEquals(1, sent.size)
    }
}
