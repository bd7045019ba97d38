package net.midevio.sessions.app.ui

import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.ServerConfig
import net.midevio.stubs.Seed
import net.midevio.stubs.StubServer

/** The app under test, the stub server it talks to, and sign-ins for the owner and principals. */
class PeopleHarness {
    val server: StubServer = StubServer.start()
    val app: SessionsApp = ApplicationProvider.getApplicationContext()

    /** The owner signed in with the seed's key (Amber's part is a stand-in). */
    fun signInOwner() = runBlocking {
        val token = AuthClient(app.http, ServerConfig.baseUrl).login(Seed.OWNER)
        app.store.delegate.edit(commit = true) { putString("pubkey", Seed.OWNER.pubkey) }
        app.store.token = token
    }

    /** A principal signed in on this device with [key]. */
    fun signInPrincipal(key: NostrSigner) = runBlocking { PrincipalSession.signIn(app, key, "test") }

    fun close() {
        PrincipalSession.state.value = null
        ViewAs.state.value = null
        server.shutdown()
    }
}
