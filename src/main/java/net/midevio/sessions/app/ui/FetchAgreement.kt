/*
 * Returns the JSON object from PrincipalApi.agreement as is; resolveShell reads its
 * needs_signature field.
 */
package net.midevio.sessions.app.ui

import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.core.PrincipalApi

internal suspend fun fetchAgreement(api: PrincipalApi): JsonObject = api.agreement()
