package net.midevio.sessions.app.ui

import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.LocalCache
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.SessionEntry

/** Persist the entry's instance id and generation for [session] in the cache,
 *  rewriting the file only when its content changed. Failures are ignored. */
internal suspend fun saveSessionIdent(app: AppHost, session: String, entry: SessionEntry) {
    // This cast sits outside runCatching, so a host that is not SessionsApp throws instead of
    // being ignored.
    val cache = (app as SessionsApp).cache
    val inst = entry.instanceId
    val gen = entry.generation
    runCatching {
        val f = File(cache.dir, "ident-${LocalCache.safe(session)}.json")
        val blob = buildJsonObject {
            put("instance", JsonPrimitive(inst))
            put("generation", JsonPrimitive(gen))
        }.toString()
        // A matching file is left alone. Read and write errors are swallowed by runCatching.
        if (!f.exists() || f.readText() != blob) LocalCache.write(f, blob)
    }
}
