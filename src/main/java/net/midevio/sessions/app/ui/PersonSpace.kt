package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.listEnvironments
import net.midevio.sessions.core.principalEnvDestroy
import net.midevio.sessions.core.startSpace

// A person's chat space (their environment on the box), as the people screens load, set up and
// take down.

/** A person's environment as the server lists it: `{id, principal, status, limits}`. */
typealias ChatSpace = JsonObject

/** What the person sheet holds about a chat space. */
typealias AccessOutcome = ChatSpace

/** This person's environment that is being created, booting or running, or null. */
internal suspend fun loadSpace(api: SessionsApi, person: Person, space: MutableState<ChatSpace?>) {
    val environments = runCatching { withContext(Dispatchers.IO) { api.listEnvironments() } }.getOrNull()
    space.value = environments?.let { json ->
        objs(json, "environments").firstOrNull { env ->
            s(env, "principal") == person.npub && setOf("creating", "booting", "running").contains(s(env, "status"))
        }
    }
}

/** Starts this person's chat space. */
internal suspend fun provisionChatSpace(api: SessionsApi, person: Person): JsonObject = api.startSpace(person.npub)

/** Starts this person's chat space; null when it started. */
internal suspend fun createSpaceAction(api: SessionsApi, person: Person): String? {
    provisionChatSpace(api, person)
    return null
}

/** Takes the loaded space down ([everything] with its contents) and says so in words. */
internal suspend fun removeSpace(space: MutableState<ChatSpace?>, api: SessionsApi, person: Person, everything: Boolean): String {
    val id = space.value?.let { s(it, "id") } ?: return "No chat space to remove."
    withContext(Dispatchers.IO) { api.principalEnvDestroy(id, everything) }
    loadSpace(api, person, space)
    return if (everything) "Chat space removed, with everything in it." else "Chat space removed."
}

/** Takes the loaded space down; null when done, else what went wrong. */
internal suspend fun removeSpace(api: SessionsApi, person: Person, space: MutableState<ChatSpace?>, memberId: MutableState<String?>): String? =
    runCatching { removeSpace(space, api, person, everything = false) }
        .fold(onSuccess = { memberId.value = null; null }, onFailure = { "Remove chat space failed: ${it.message}" })

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/** Stores [colour] packed, as the status line's colour state holds it. */
internal fun setLineColour(lineColour: MutableState<Long>, colour: Color) {
    lineColour.value = colour.value.toLong()
}
