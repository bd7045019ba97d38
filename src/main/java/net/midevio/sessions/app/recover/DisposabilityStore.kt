package net.midevio.sessions.app.recover

import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import net.midevio.sessions.app.SharedPrefsStore

/** The last snapshot kept in preferences. It is verified again with the
 *  given key when loaded; an unverifiable one is not shown. */
object DisposabilityStore {
    internal val state = MutableStateFlow<Disposability.Snapshot?>(null)
    val snapshot get() = state

    fun load(store: SharedPrefsStore, pubB64: String) {
        // Once a snapshot is loaded, later calls do nothing. After a failed parse the state stays
        // null, so the next call tries again.
        if (state.value != null) return
        val body = store.p.getString("disposability_body", null) ?: return
        val sig = store.p.getString("disposability_sig", null) ?: return
        // If the stored snapshot cannot be verified or parsed, nothing is shown.
        state.value = runCatching {
            Disposability.parse(
                Base64.getDecoder().decode(body),
                sig.toByteArray(Charsets.UTF_8),
                pubB64,
            )
        }.getOrNull()
    }
}
