package net.midevio.sessions.app.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.gates

object GatesStore {
    // null = not loaded yet (distinct from "loaded, empty").
    private val _gates = MutableStateFlow<List<Gate>?>(null)
    val gates: StateFlow<List<Gate>?> = _gates.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val poke = MutableStateFlow(0)

    // Answered/cleared gates drop from the store immediately.
    fun remove(id: String) {
        // Before the first load this stays null, so a remove cannot fake a loaded list.
        _gates.value = _gates.value?.filter { it.id != id }
    }

    // On success the store takes the list exactly — including an empty
    // list — and clears the error. On failure the last list is kept and
    // only the error is set. Returns whether this refresh replaced the list.
    suspend fun refresh(refresh: suspend () -> List<Gate>): Boolean {
        val r =
            try {
                Result.success(refresh())
            } catch (e: CancellationException) {
                // Rethrown so a cancelled refresh keeps the list and error as they were.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        if (r.isSuccess) {
            _gates.value = r.getOrNull()
            _error.value = null
        }
        if (r.exceptionOrNull() != null) {
            // The wording tells apart "never loaded" from "showing an older list".
            _error.value = if (_gates.value == null) "Gates unavailable — retrying" else "Not updated — retrying"
        }
        return r.isSuccess
    }

    // Loads the server's gates into the store.
    suspend fun load(api: SessionsApi): Boolean = refresh { api.gates() }
}
