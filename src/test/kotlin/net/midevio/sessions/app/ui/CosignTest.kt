package net.midevio.sessions.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasTestTag
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.Shortcut
import net.midevio.sessions.app.Shortcuts
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.stubs.AmberStub
import net.midevio.stubs.feeds
import net.midevio.stubs.stickImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The restore co-sign through MainActivity: a restore image waiting for the owner's co-signature, opened as the
 * co-sign shortcut opens it, is checked on the device, signed in Amber and submitted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CosignTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val run = ChatHarness(compose)
    private val server get() = run.server

    @Before
    fun setUp() {
        run.start()
        System.setProperty("sessions.feedKey", server.state.feeds.key.publicB64)
    }

    @After
    fun tearDown() {
        run.stop()
        System.clearProperty("sessions.feedKey")
    }

    private fun waitForTag(tag: String) = AppDriver(compose, run.app).waitFor(hasTestTag(tag), 20_000)

    @Test
    fun aPendingImageIsCheckedSignedAndSubmitted() {
        val pending = server.state.feeds.amd64.publish("2026.04.1", stickImage(1 shl 20, 21))
        Shortcuts.emit(Shortcut.OpenCosign)
        waitForTag("cosign-sign")
        compose.onNodeWithTag("cosign-sign").performClick()
        waitForTag("cosign-done")
        assertNotNull(pending.cosign)
        val given = String(pending.cosign!!)
        // The stub checked kind, author, purpose and manifest hash before taking it; the device
        // takes it too: the image now verifies with this owner's co-signature.
        RestoreImage.verifyCosign(given.toByteArray(), pending.manifest, AmberStub.pubkey)
        assertEquals(pending.cosignName, net.midevio.sessions.core.json.parseToJsonElement(String(server.state.feeds.amd64.pointer()))
            .let { (it as kotlinx.serialization.json.JsonObject)["cosign"]?.toString()?.trim('"') })
    }
}
