/*
 * Returns the JSON object from PrincipalApi.me as is; resolveShell reads its profile field.
 */
package net.midevio.sessions.app.ui

import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.core.PrincipalApi

internal suspend fun fetchMe(api: PrincipalApi): JsonObject = api.me()
