/*
 * Loads the principal's home data and writes each result into Compose state holders that the
 * caller owns. It sets loading and clears any earlier note first, then runs each fetch off the
 * main thread. Any failure other than cancellation becomes a message in note.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.app.AppHost

internal suspend fun principalHomeScreenLoad(
    viewing: Boolean,
    app: AppHost,
    loading: MutableState<Boolean>,
    me: MutableState<JsonObject?>,
    note: MutableState<String?>,
    view: MutableState<JsonObject?>,
    looks: MutableState<List<JsonObject>>,
    agreement: MutableState<JsonObject?>,
) {
    // Clearing note here hides an old error message as soon as a retry starts.
    loading.value = true
    note.value = null
    try {
        val api = app.api
        // The fetches run one after another, so if one throws, the later ones are skipped and
        // earlier results stay in place.
        me.value = withContext(Dispatchers.IO) { api.me() }
        looks.value = withContext(Dispatchers.IO) { objs(api.supportViews(), "views") }
        agreement.value = withContext(Dispatchers.IO) { api.agreement() }
        // The counterpart's space is only fetched while viewing one.
        if (viewing) {
            view.value = withContext(Dispatchers.IO) { api.view() }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the launching scope or effect can stop the load, instead of
        // it being shown as an error.
        if (e is CancellationException) throw e
        note.value = PrincipalSession.explain(e)
    } finally {
        // Reached whether or not a fetch throws.
        loading.value = false
    }
}
