package net.midevio.sessions.core

/** The sessions' background tasks and the heal tasks per session (`GET /api/session-tasks`). */
suspend fun SessionsApi.sessionTasks(): SessionTasksResponse =
    json.decodeFromString(SessionTasksResponse.serializer(), request("GET", "/api/session-tasks"))
