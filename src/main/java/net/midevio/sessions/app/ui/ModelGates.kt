package net.midevio.sessions.app.ui

import androidx.compose.runtime.mutableStateOf
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.GateImage

// The model's gate answers and talk-throughs, built on its api and the gates store.

/** Answers [gate] with the picked option [reply] and the typed [message]; fails with the reason shown to the owner. */
suspend fun SessionsViewModel.answerGate(gate: Gate, reply: String?, message: String): Result<Unit> =
    sendGate(false, gate, reply, message)

/** Dismisses [gate] with [message] as its note; fails with the reason shown to the owner. */
suspend fun SessionsViewModel.dismissGate(gate: Gate, message: String): Result<Unit> =
    sendGate(true, gate, null, message)

private suspend fun SessionsViewModel.sendGate(dismiss: Boolean, gate: Gate, reply: String?, message: String): Result<Unit> {
    var done = false
    val error = mutableStateOf<String?>(null)
    sendGateAnswer(dismiss, this, gate, message, { done = true }, mutableStateOf(reply), error, mutableStateOf(true))
    if (done) ComposerDrafts.clear("gate:" + gate.id)
    return if (done) Result.success(Unit) else Result.failure(Exception(error.value ?: "Send failed"))
}

/** Opens the session in which [gate] is talked through; returns its name, or throws with the reason. */
suspend fun SessionsViewModel.talkThrough(gate: Gate): String {
    var session: String? = null
    val error = mutableStateOf<String?>(null)
    talkThroughGate(this, gate, { session = it }, error, mutableStateOf(true))
    return session ?: throw Exception(error.value ?: "Could not open a session")
}

/** How a photo review's decisions add up: "2 approved · 1 kept blocked". */
internal fun summary(images: List<GateImage>, approved: Set<String>): String {
    val yes = images.count { it.can_approve && it.id in approved }
    return "$yes approved · ${images.size - yes} kept blocked"
}
