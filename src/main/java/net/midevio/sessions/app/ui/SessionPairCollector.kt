package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class SessionPairCollector(private val session: String, private val state: MutableState<String>, private val flag: MutableState<Boolean>) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (sess, body) = value
        // Pairs for other sessions are ignored.
        if (sess == session) {
            // Append the incoming text to the current draft, separated by a space.
            state.value = (state.value.trim() + " " + body).trim()
            // An empty draft yields just the body, for example "" and "hi" give "hi".
            flag.value = true
        }
    }
}
