package net.midevio.sessions.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// The server's gates, questions and plans, notes, queues and account-manager calls, built on
// SessionsApi.request. Each throws ApiException on a refused call.

/** The gates waiting on the owner. */
suspend fun SessionsApi.gates(): List<Gate> =
    json.decodeFromString(GatesResponse.serializer(), request("GET", "/api/gates")).gates

/**
 * Answers gate [id]: the picked option's label [choice] (and its [optionId]), free [text], the
 * per-photo decisions of a photo review, and the [contentHash] of the contract the owner saw.
 * Absent values are left out; an answer with none of them declines the gate.
 */
suspend fun SessionsApi.answerGate(
    id: String,
    choice: String? = null,
    text: String? = null,
    photoDecisions: List<PhotoDecision>? = null,
    optionId: String? = null,
    contentHash: String? = null,
): GateAnswerResult {
    val body = buildJsonObject {
        choice?.let { put("choice", it) }
        text?.let { put("text", it) }
        optionId?.let { put("option_id", it) }
        contentHash?.let { put("content_hash", it) }
        photoDecisions?.let { decisions ->
            putJsonArray("photo_decisions") {
                decisions.forEach { d -> addJsonObject { put("id", d.imageId); put("decision", d.decision) } }
            }
        }
    }
    return json.decodeFromString(GateAnswerResult.serializer(), request("POST", "/api/gates/$id/answer", body))
}

/** Dismisses gate [id] without answering it; a [note] goes along when given. */
suspend fun SessionsApi.dismissGate(id: String, note: String? = null): GateAnswerResult =
    json.decodeFromString(
        GateAnswerResult.serializer(),
        request("POST", "/api/gates/$id/dismiss", buildJsonObject { note?.let { put("note", it) } }),
    )

/** Opens (or finds) the session in which gate [id] is talked through. */
suspend fun SessionsApi.openGateSession(id: String): GateSessionResult =
    json.decodeFromString(GateSessionResult.serializer(), request("POST", "/api/gates/$id/session", JsonObject(emptyMap())))

/** Answers pending question [id]: each question's text mapped to the chosen answer. */
suspend fun SessionsApi.answerQuestion(id: String, answers: Map<String, String>) {
    request("POST", "/api/questions/$id/answer", buildJsonObject {
        putJsonObject("answers") { answers.forEach { (q, a) -> put(q, a) } }
    })
}

/** Hands pending question [id] back to the terminal unanswered. */
suspend fun SessionsApi.releaseQuestion(id: String) {
    request("POST", "/api/questions/$id/release", JsonObject(emptyMap()))
}

/** Approves the plan of pending question [id], or asks for a revision with [feedback]. */
suspend fun SessionsApi.decidePlan(id: String, approve: Boolean, feedback: String) {
    request("POST", "/api/questions/$id/decide", buildJsonObject {
        put("approve", approve)
        put("feedback", feedback)
    })
}

/** The notes, newest first, with the unread count. */
suspend fun SessionsApi.notes(): NotesResponse =
    json.decodeFromString(NotesResponse.serializer(), request("GET", "/api/notifications"))

/** Marks the notes [ids] read. */
suspend fun SessionsApi.markNotificationRead(ids: Set<String>): NotesChange =
    json.decodeFromString(NotesChange.serializer(), request("POST", "/api/notifications/read", buildJsonObject {
        putJsonArray("ids") { ids.forEach { add(it) } }
    }))

/** The queue pools and their tasks. */
suspend fun SessionsApi.queues(): QueuesOverview =
    json.decodeFromString(QueuesOverview.serializer(), request("GET", "/api/queues"))

/** Changes pool [pool]'s round length; returns the pool as saved. */
suspend fun SessionsApi.updateQueuePool(pool: String, roundMinutes: Int): QueuePool =
    json.decodeFromString(QueuePool.serializer(), request("PATCH", "/api/queues/pools/$pool", buildJsonObject {
        put("round_minutes", roundMinutes)
    }))

/** Changes pool [pool]'s round length; returns the queues as they stand after it. */
suspend fun SessionsApi.setRoundMinutes(pool: String, minutes: Int): QueuesOverview {
    updateQueuePool(pool, minutes)
    return queues()
}

/** The account manager's accounts, login link and healer gate. */
suspend fun SessionsApi.accountMgrState(): AccountMgrState =
    json.decodeFromString(AccountMgrState.serializer(), request("GET", "/api/account-mgr"))

/** Asks the account manager for [action] ("ensure-session", "wake-all", ...), with an optional [model]. */
suspend fun SessionsApi.accountMgrAction(action: String, model: String?): JsonObject =
    json.parseToJsonElement(request("POST", "/api/account-mgr/action", buildJsonObject {
        put("action", action)
        model?.let { put("model", it) }
    })) as JsonObject
