package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.principalEnvs

/** Fetch the principals' environments. */
internal suspend fun fetchPrincipalEnvs(api: SessionsApi) = api.principalEnvs()
