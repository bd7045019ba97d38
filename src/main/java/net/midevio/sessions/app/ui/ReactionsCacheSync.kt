package net.midevio.sessions.app.ui

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.LocalCache
import net.midevio.sessions.app.SessionsApp

/** Persists the reactions map to the local cache each time it changes, in a
 *  file keyed by session and instance. Write failures are ignored. */
internal suspend fun syncReactionsCache(
    reactions: SnapshotStateMap<net.midevio.sessions.core.ChatReactionKey, MutableList<String>>,
    app: AppHost,
    session: String,
    instance: String,
) {
    // Copying the map gives snapshotFlow a value compared by contents, so unchanged contents cause
    // no new write.
    snapshotFlow { reactions.toMap() }.collect { snap ->
        val cache = (app as SessionsApp).cache
        // A failed write is dropped and the next change tries again.
        runCatching {
            LocalCache.write(
                File(cache.dir, "react-${LocalCache.safe(session)}~${LocalCache.safe(instance)}.json"),
                cache.json.encodeToString(cache.reactionsSerializer, snap))
        }
    }
}
