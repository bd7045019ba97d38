package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.principalEnvDestroy

/** Ask the server to destroy the environment with this [id]; [everything] is passed on as given. */
internal suspend fun destroyPrincipalEnv(
    api: SessionsApi,
    id: String,
    everything: Boolean,
) = api.principalEnvDestroy(id, everything)
