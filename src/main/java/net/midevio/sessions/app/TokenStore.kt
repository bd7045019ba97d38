package net.midevio.sessions.app

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import net.midevio.kit.core.SessionToken
import net.midevio.sessions.core.json

/**
 * The signed-in identity and its session token, in the app's private "store" preferences:
 * `pubkey` and `signer_package` are written by the sign-in, `token` holds the [SessionToken] as JSON.
 */
class TokenStore(context: Context) {
    val delegate: SharedPreferences = context.getSharedPreferences("store", Context.MODE_PRIVATE)

    /** The stored identity, or null when signed out. */
    val pubkey: String? get() = delegate.getString("pubkey", null)

    /** The stored token; an unreadable one counts as none. Setting null removes it. */
    var token: SessionToken?
        get() = delegate.getString("token", null)?.let {
            runCatching { json.decodeFromString(SessionToken.serializer(), it) }.getOrNull()
        }
        set(value) = delegate.edit {
            if (value == null) remove("token") else putString("token", json.encodeToString(SessionToken.serializer(), value))
        }
}
