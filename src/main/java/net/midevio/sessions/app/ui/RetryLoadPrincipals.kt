package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.core.SessionsApi

/**
 * Retry after a failed load.
 */
internal suspend fun SessionsApi.retryLoadPrincipals(
    people: MutableState<List<JsonObject>>,
    loadProblem: MutableState<String?>,
) = principalsScreenLoad(people, loadProblem)
