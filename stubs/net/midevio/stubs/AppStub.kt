/*
 * The server replacement's app-level endpoints (stand-in for the app's server): push token
 * registration, durable-job reports and the sessions' heal tasks.
 */
package net.midevio.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Push registrations: the latest `{token, platform, app_version}` per signed-in pubkey, and every one in order. */
class PushData {
    val byPubkey = ConcurrentHashMap<String, JsonObject>()
    val all = CopyOnWriteArrayList<JsonObject>()
}

/** Durable-job reports: the latest snapshot per job id, and every report in order. */
class JobsData {
    val latest = ConcurrentHashMap<String, JsonObject>()
    val reports = CopyOnWriteArrayList<JsonObject>()
}

fun installApp(s: StubServer) {
    val state = s.state

    s.route("POST", "/api/native-push/register") { call ->
        val body = call.json
        val token = body.str("token")?.takeIf { it.isNotBlank() } ?: throw Halt(400, "missing_token")
        if (body.str("platform") !in setOf("android", "ios", "macos")) throw Halt(400, "bad_platform")
        val push = state.store("push") { PushData() }
        val entry = buildJsonObject {
            put("pubkey", call.pubkey)
            put("token", token)
            put("platform", body.str("platform"))
            put("app_version", body.str("app_version"))
        }
        push.byPubkey[call.pubkey!!] = entry
        push.all.add(entry)
        ok()
    }

    s.route("POST", "/api/jobs") { call ->
        val body = call.json
        val job = body["job"] as? JsonObject ?: throw Halt(400, "missing_job")
        val id = job.str("id") ?: throw Halt(400, "missing_job_id")
        body.str("device_id") ?: throw Halt(400, "missing_device_id")
        val jobs = state.store("jobs") { JobsData() }
        // A report about an older state than the one held (updated_at) does not replace it.
        val held = jobs.latest[id]
        val newer = held == null || (job.str("updated_at")?.toLongOrNull() ?: 0) >= (held.str("updated_at")?.toLongOrNull() ?: 0)
        if (newer) jobs.latest[id] = job
        jobs.reports.add(body)
        ok()
    }

    // Heal tasks: each heal-<topic> session is healing <topic>; listed under its own name.
    s.route("GET", "/api/session-tasks") { _ ->
        val heal = state.sessions.filter { it.name.startsWith("heal-") }
        json(buildJsonObject {
            put("task_sessions", JsonArray(heal.map { it.entry() }))
            put("heal_tasks", buildJsonObject {
                for (h in heal) {
                    put(h.name, JsonArray(listOf(buildJsonObject {
                        put("title", h.label ?: h.name.removePrefix("heal-").replace('-', ' '))
                        put("system", h.activity)
                    })))
                }
            })
        })
    }
}
