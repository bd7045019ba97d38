package net.midevio.sessions.app.recover

import net.midevio.kit.core.Age
import net.midevio.sessions.core.DiskUnlockRequest
import net.midevio.sessions.core.TerminalSession

/**
 * Unlocking a rescued server's encrypted disk from here: the server sends its disk key sealed to
 * the paper recovery key; this device opens it with the key typed from the sheet and types the
 * disk key into the server's unlock prompt over the end-to-end channel. The paper key itself
 * never leaves this device.
 */
object DiskUnlock {
    class Failure(message: String) : Exception(message)

    sealed interface Outcome {
        data object Opened : Outcome
        data class Failed(val message: String) : Outcome
    }

    /** The disk key in [sealed], opened with the paper recovery [key] (an age identity). */
    fun open(key: String, sealed: ByteArray): String =
        try {
            String(Age.decrypt(key, sealed), Charsets.UTF_8).trim()
        } catch (e: Age.AgeException) {
            throw Failure("That key does not open this server's sealed disk key (${e.message}).")
        }

    /** Types [line] into the server's unlock prompt. */
    suspend fun dispatch(session: TerminalSession, line: String): Outcome =
        runCatching { session.submit(line) }.fold(
            { Outcome.Opened },
            { Outcome.Failed("Could not reach the server. Check it is still connected.") },
        )
}

/** Unlocks [request]'s disk with the paper [phrase] and says what happened. */
suspend fun TerminalSession.unlockWithPaper(request: DiskUnlockRequest, phrase: String): String {
    // The key may sit anywhere in the typed text; case is ignored.
    val key = Regex("AGE-SECRET-KEY-1[A-Z0-9]+", RegexOption.IGNORE_CASE).find(phrase)?.value?.uppercase()
        ?: return "That is not the recovery key. The first line of the paper sheet starts AGE-SECRET-KEY-1"
    val sealed = request.sealed
        ?: return "This server has no sealed key. Type the disk key from the paper sheet in the terminal."
    val line = try {
        DiskUnlock.open(key, sealed)
    } catch (e: DiskUnlock.Failure) {
        return e.message ?: "The key did not open the disk key."
    }
    return when (val outcome = DiskUnlock.dispatch(this, line)) {
        DiskUnlock.Outcome.Opened -> "Key sent, end-to-end encrypted. The server checks it and starts."
        is DiskUnlock.Outcome.Failed -> outcome.message
    }
}
