package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.random.Random
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeoutOrNull
import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.core.TerminalSession

// Pieces that some of this package's decompiled classes call under their own names, joined to the
// code that does the work (the stick writer's access request, the rescue agent's reinstall plan).

/** Asks the user to let Sessions use the stick [target]. */
fun UsbStickWriter.permission(target: StickTarget) = requestAccess(target)

/**
 * Asks the rescue agent which disk a reinstall would erase, and reads its plan line off the
 * screen (null when none came within a minute). Nothing is erased by this.
 */
internal suspend fun loadReinstallPlan(session: TerminalSession, action: RescueAction): ReinstallPlan? {
    if (!action.reinstall) return null
    val tag = (1..10).map { "abcdefghijkmnpqrstuvwxyz23456789"[Random.nextInt(32)] }.joinToString("")
    session.submit("clear; seq1-rescue-agent reinstall plan --tag $tag")
    return withTimeoutOrNull(60_000) { session.screens().mapNotNull { reinstallPlan(it, tag) }.firstOrNull() }
}

/** Runs the rescue [action] on the server (a reinstall erases the disk of [plan]); the line to show. */
internal suspend fun runRescueAction(session: TerminalSession, action: RescueAction, plan: ReinstallPlan?): String =
    runCatching {
        session.submit(if (action.reinstall && plan != null) "clear; seq1-rescue-agent reinstall --confirm ERASE --serial ${plan.serial}" else action.command)
    }.fold(
        onSuccess = { if (action.reinstall) "Reinstall confirmed. The server restarts into its installer." else "${action.title}: sent." },
        onFailure = { "Could not reach the server. Check it is still connected." },
    )

/**
 * What a screen of secrets clears when it leaves: kind 0 the typed text and the opened document,
 * any other kind the held secret and its code.
 */
internal class RecoverScreenOnDispose(
    private val first: MutableState<Any?>,
    private val second: MutableState<Any?>,
    private val kind: Int,
) : DisposableEffectResult {
    override fun dispose() {
        if (kind == 0) {
            first.value = ""
            second.value = null
        } else {
            first.value = null
            second.value = ""
        }
    }
}
