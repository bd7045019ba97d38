/*
 * A thin suspend wrapper that passes the API, id and phase state straight to load.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import net.midevio.sessions.core.SessionsApi

suspend fun signingCardLoad(api: SessionsApi, id: String, phase: MutableState<String>) {
    load(api, id, phase)
}
