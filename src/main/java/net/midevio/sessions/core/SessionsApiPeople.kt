package net.midevio.sessions.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The owner's people plane on SessionsApi: principals with their grants, their chat spaces
// (environments), and "view as". Answers are the server's raw JSON objects.

private suspend fun SessionsApi.obj(method: String, path: String, body: JsonObject? = null): JsonObject =
    json.parseToJsonElement(request(method, path, body)) as JsonObject

/** Principals with grants, plus the audit trail: `{principals, audit, audit_chain_intact, audit_entries}`. */
suspend fun SessionsApi.principals(): JsonObject = obj("GET", "/api/principals")

/** Every principal's environment: `{environments:[{id, principal, status, limits}]}`. */
suspend fun SessionsApi.listEnvironments(): JsonObject = obj("GET", "/api/environments")

suspend fun SessionsApi.principalEnvs(): JsonObject = listEnvironments()

/** Starts a chat space for the principal [npub]. */
suspend fun SessionsApi.startSpace(npub: String): JsonObject =
    obj("POST", "/api/environments", buildJsonObject { put("principal", npub) })

suspend fun SessionsApi.principalEnvCreate(npub: String): JsonObject = startSpace(npub)

/** Takes an environment down; [everything] also deletes what is in it. */
suspend fun SessionsApi.principalEnvDestroy(id: String, everything: Boolean): JsonObject =
    obj("POST", "/api/environments/destroy", buildJsonObject { put("id", id); put("everything", everything) })

/** Makes every live grant of [pubkey] dormant. */
suspend fun SessionsApi.pauseGrants(pubkey: String): JsonObject =
    obj("POST", "/api/principals/pause", buildJsonObject { put("pubkey", pubkey) })

/** Makes every dormant grant of [pubkey] live again. */
suspend fun SessionsApi.resumeGrants(pubkey: String): JsonObject =
    obj("POST", "/api/principals/resume", buildJsonObject { put("pubkey", pubkey) })

suspend fun SessionsApi.principalSuspend(npub: String): JsonObject = pauseGrants(npub)

suspend fun SessionsApi.principalResume(npub: String): JsonObject = resumeGrants(npub)

/** Ends every grant of [pubkey] and marks them removed. */
suspend fun SessionsApi.removePerson(pubkey: String): JsonObject =
    obj("POST", "/api/principals/remove", buildJsonObject { put("pubkey", pubkey) })

/** Opens a view as [npub]: `{view_id, token, mode, label, initials, expires_at}`. */
suspend fun SessionsApi.viewAsStart(npub: String): JsonObject =
    obj("POST", "/api/view-as", buildJsonObject { put("principal", npub) })

/** Starts acting in the open view, with the owner's [reason]: `{act_until}`. */
suspend fun SessionsApi.viewAsAct(viewId: String, reason: String): JsonObject =
    obj("POST", "/api/view-as/act", buildJsonObject { put("view_id", viewId); put("reason", reason) })

/** Ends the view on the server. */
suspend fun SessionsApi.viewAsEnd(viewId: String): JsonObject =
    obj("POST", "/api/view-as/end", buildJsonObject { put("view_id", viewId) })
