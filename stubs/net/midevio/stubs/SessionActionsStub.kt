/*
 * The server replacement's session actions of the cards and the model (stand-in for the app's
 * server): a message typed into a session (the close-down and its reset), a session's display
 * name, and the MacBook clipboard (a stand-in for another machine: recorded).
 */
package net.midevio.stubs

import java.util.concurrent.CopyOnWriteArrayList

/** What was typed into each session, oldest first. */
@Suppress("UNCHECKED_CAST")
fun StubSession.injected(): MutableList<String> =
    extras.getOrPut("injected") { CopyOnWriteArrayList<String>() } as MutableList<String>

fun installSessionActions(s: StubServer) {
    val state = s.state

    s.route("POST", "/api/sessions/inject") { call ->
        val name = call.json.str("session") ?: throw Halt(400, "missing_session")
        val text = call.json.str("text") ?: throw Halt(400, "missing_text")
        val session = state.session(name) ?: throw Halt(404, "no_such_session")
        session.injected().add(text)
        // The session takes the message up at once.
        session.activity = "working"
        session.lastSent = System.currentTimeMillis()
        state.changed()
        ok()
    }

    s.route("POST", "/api/sessions/label") { call ->
        val name = call.json.str("session") ?: throw Halt(400, "missing_session")
        val label = call.json.str("label") ?: throw Halt(400, "missing_label")
        val session = state.session(name) ?: throw Halt(404, "no_such_session")
        // A blank label gives the session its own name back.
        session.label = label.trim().ifEmpty { null }
        state.changed()
        ok()
    }

    s.route("POST", "/api/macbook-clipboard") { call ->
        val text = call.json.str("text") ?: throw Halt(400, "missing_text")
        state.asked.add("POST /api/macbook-clipboard $text")
        ok()
    }
}
