/*
 * Fetches the app's token, and pairs a call's result with a fixed string.
 */
package net.midevio.sessions.app

internal suspend fun SessionsViewModel.fetchToken() = (app as SessionsApp).token().token

internal suspend fun <T> fetchPaired(function: suspend () -> T) = Pair(function(), "amber")
