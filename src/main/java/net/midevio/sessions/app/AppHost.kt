package net.midevio.sessions.app

import android.content.res.Resources
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.Haptic

/**
 * What the app offers the shared kit and the screens: identity, storage, preferences, haptics and
 * notifications. [SessionsApp] implements it.
 */
interface AppHost {
    val auth: StateFlow<AuthState>
    val clientName: String
    suspend fun signEvent(unsigned: String): Any?
    val identityPubkey: String?
    val deviceDescription: String
    fun openUrl(url: String)
    val storageDir: File
    fun prefs(name: String): SharedPrefsStore
    fun haptic(h: Haptic)
    fun notify(title: String, text: String)
    /** App-scoped coroutines. */
    val appScope: CoroutineScope
    /** The application's resources (an Application's own `getResources()`). */
    fun getResources(): Resources
}
