package net.midevio.sessions.app

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.Haptic

/**
 * What the kit and the screens read from the running app. [SessionsApp] is the one host; the
 * Context members (resources) come through [HostContext].
 */
interface AppHost : HostContext {
    /** Signed in or out; the sign-in screen and the root observe it. */
    val auth: StateFlow<AuthState>
    /** "android" on this platform; reports and the server read it. */
    val clientName: String
    /** The stored identity's pubkey, or null when signed out. */
    val identityPubkey: String?
    /** Maker, model and Android release, for reports. */
    val deviceDescription: String
    /** The app's private files folder. */
    val storageDir: File
    /** App-scoped coroutines that outlive a screen. */
    val appScope: CoroutineScope

    /** Signs an unsigned Nostr event (JSON) with the stored identity; returns the signed JSON. */
    suspend fun signEvent(unsigned: String): String
    /** The current session token, renewed when it is close to expiry. */
    suspend fun accessToken(): String
    /** Background work the owner screen starts once it is shown. */
    suspend fun startup()
    fun openUrl(url: String)
    /** A named private preferences file. */
    fun prefs(name: String): SharedPrefsStore
    fun haptic(h: Haptic)
    fun notify(title: String, text: String)
}
