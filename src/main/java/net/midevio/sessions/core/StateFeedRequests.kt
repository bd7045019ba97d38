/*
 * Builds the state-feed requests: the websocket URL with the state token and delta mode,
 * presigning of a queued outbox item by its target and rid, and the server inventory, parsed from
 * JSON into a list.
 */
package net.midevio.sessions.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import net.midevio.sessions.app.voice.OutboxItem
import net.midevio.sessions.core.Ansi.presignDictation
import net.midevio.sessions.core.Ansi.str

/**
 * stateToken() is called each time, so every URL carries whatever token it returns then.
 */
internal suspend fun stateWsUrl(api: SessionsApi) = api.wsUrl("/api/state/ws?token=${api.stateToken()}&delta=1")

internal suspend fun presignOutboxItem(api: SessionsApi, item: OutboxItem) =
    presignDictation(api, item.target, item.rid)

/** Hetzner server inventory. The server returns `{servers:[...]}`; entries that are
 *  not objects or have an empty ip are dropped. */
internal suspend fun netRestoreServers(api: SessionsApi): List<HetznerServer> {
    val body = api.request("GET", "/api/netrestore/servers")
    // A body without a `servers` array gives an empty list; a body that is not a JSON object
    // throws from jsonObject.
    val arr = json.parseToJsonElement(body).jsonObject["servers"] as? JsonArray ?: return emptyList()
    // Missing text fields become "". live_box is true only when it is a primitive that reads as
    // true.
    return arr.mapNotNull { it as? JsonObject }.map { o ->
        HetznerServer(str(o["ip"]) ?: "", str(o["name"]) ?: "", str(o["product"]) ?: "", str(o["dc"]) ?: "", (o["live_box"] as? JsonPrimitive)?.booleanOrNull == true)
    }.filter { it.ip.isNotEmpty() }
}
