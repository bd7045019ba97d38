package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.core.SessionsApi

/**
 * Load the people list, recording a failed fetch in [loadProblem].
 */
internal suspend fun SessionsApi.loadPrincipals(
    people: MutableState<List<JsonObject>>,
    loadProblem: MutableState<String?>,
) = principalsScreenLoad(people, loadProblem)
