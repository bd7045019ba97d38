/*
 * Creates a principal environment for a person through the API, keyed by their npub.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.principalEnvCreate

suspend fun createPrincipalEnv(
    api: SessionsApi,
    person: Person,
): CreateResult = api.principalEnvCreate(person.npub)
