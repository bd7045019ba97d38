package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.listEnvironments
import net.midevio.sessions.core.pauseGrants
import net.midevio.sessions.core.removePerson
import net.midevio.sessions.core.resumeGrants
import net.midevio.sessions.core.startSpace

/**
 * Detail sheet for one person. Every action is hidden once the person is removed, and only the
 * summary and the status line remain.
 */
@Composable
fun PersonSheet(
    host: AppHost,
    api: SessionsApi,
    wide: Boolean,
    person: Person,
    onChanged: (String) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // One flag guards pause, resume, view-as and remove, so only one of these runs at a time.
    // Starting a space also waits for it.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var statusColor by remember { mutableStateOf(Seq1.Display.copy(alpha = 0.5f)) }
    var confirmRemove by remember { mutableStateOf(false) }
    // Read from the parameter, so it only changes when the caller passes in an updated person.
    val removed = person.removed
    // The environment (chat space) that currently belongs to this person, reloaded per person.
    var space by remember(person.pubkey) { mutableStateOf<JsonObject?>(null) }
    var spaceBusy by remember { mutableStateOf(false) }

    // Finds this person's environment that is being created, booting or running; null on failure.
    suspend fun loadSpace() {
        // A failed listing leaves space null, which shows the start link again rather than an
        // error.
        val environments = runCatching {
            withContext(Dispatchers.IO) { api.listEnvironments() }
        }.getOrNull()
        // Only the first match is used. Environments in any other status count as no space.
        space = environments?.let { json ->
            objs(json, "environments").firstOrNull { env ->
                s(env, "principal") == person.npub &&
                    setOf("creating", "booting", "running").contains(s(env, "status"))
            }
        }
    }

    // Keyed on pubkey, so a different person triggers a fresh lookup instead of showing the
    // previous one.
    LaunchedEffect(person.pubkey) { loadSpace() }

    Column(
        Modifier
            .fillMaxSize()
            .background(Seq1.Stone900)
            .testTag("people-sheet")
    ) {
        RecoverHeader(person.name.uppercase(Locale.ROOT), "Back to people", "people-sheet-back", onBack)
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                (if (wide) Modifier.widthIn(max = 720.dp) else Modifier)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        summary(person),
                        Modifier
                            .weight(1f)
                            .testTag("people-summary"),
                        color = Seq1.Display.copy(alpha = 0.6f),
                        style = mono(11),
                    )
                    // The same word drives both the dot label and its colour.
                    val word = statusWord(person)
                    StateDot(word.uppercase(Locale.ROOT), statusColour(word))
                }

                if (!removed) {
                    if (!removed && person.openGrants.any { it.status == "live" }) {
                        RecoverActionRow(null, { Text("LIVE ACCESS") }) {
                            RecoverLink("PAUSE ACCESS \u25b8", "people-pause") {
                                if (!busy) scope.launch {
                                    busy = true
                                    runCatching { api.pauseGrants(person.pubkey) }
                                        .onSuccess {
                                            status = "ACCESS PAUSED"
                                            statusColor = Seq1.Display.copy(alpha = 0.5f)
                                            host.refresh()
                                            onChanged(person.pubkey)
                                        }
                                        .onFailure {
                                            // A failure without a message falls back to a generic
                                            // word.
                                            status = it.message ?: "FAILED"
                                            statusColor = statusColour("error")
                                        }
                                    // Cleared after success or failure alike, so the actions
                                    // become available again.
                                    busy = false
                                }
                            }
                        }
                    }
                    // Resume appears only when no grant is live, so this row and the pause row are
                    // never shown together.
                    if (!removed &&
                        person.openGrants.any { it.status == "dormant" } &&
                        person.openGrants.none { it.status == "live" }
                    ) {
                        RecoverActionRow(null, { Text("DORMANT ACCESS") }) {
                            RecoverLink("RESUME ACCESS \u25b8", "people-resume") {
                                if (!busy) scope.launch {
                                    busy = true
                                    runCatching { api.resumeGrants(person.pubkey) }
                                        .onSuccess {
                                            status = "ACCESS RESUMED"
                                            statusColor = Seq1.Display.copy(alpha = 0.5f)
                                            host.refresh()
                                            onChanged(person.pubkey)
                                        }
                                        .onFailure {
                                            status = it.message ?: "FAILED"
                                            statusColor = statusColour("error")
                                        }
                                    busy = false
                                }
                            }
                        }
                    }
                    RecoverCard("AGREEMENT AND CHAT SPACE", "people-space") {
                        val env = space
                        if (env != null) {
                            Text(s(env, "status").uppercase(Locale.ROOT), style = mono(11))
                        } else {
                            RecoverLink(
                                if (spaceBusy) "STARTING\u2026" else "START SPACE \u25b8",
                                "people-space-start",
                            ) {
                                // Blocked while any other action runs, as well as while a start is
                                // in progress.
                                if (!spaceBusy && !busy) scope.launch {
                                    spaceBusy = true
                                    runCatching { api.startSpace(person.npub) }
                                        .onFailure {
                                            status = it.message ?: "FAILED"
                                            statusColor = statusColour("error")
                                        }
                                    // Runs whatever the outcome, so a space created despite an
                                    // error still shows up.
                                    loadSpace()
                                    spaceBusy = false
                                }
                            }
                        }
                    }
                    RecoverCard("VIEW AS", "people-view-as") {
                        RecoverLink("VIEW AS ${person.name.uppercase(Locale.ROOT)} \u25b8", "people-view-as-open") {
                            if (!busy) scope.launch {
                                busy = true
                                runCatching { host.viewAs(person) }
                                    .onFailure {
                                        status = it.message ?: "FAILED"
                                        statusColor = statusColour("error")
                                    }
                                busy = false
                            }
                        }
                    }
                }

                // Shared by every action on the sheet, so the last one to finish sets what is
                // shown.
                StatusSlot(status, "people-sheet-status", statusColor)

                if (!removed) {
                    val removeLabel = if (confirmRemove) {
                        "TAP AGAIN TO REMOVE " + person.name.uppercase(Locale.ROOT) + " FOR GOOD"
                    } else {
                        "REMOVE THIS PERSON \u25b8"
                    }
                    RecoverLink(removeLabel, "people-remove") {
                        // The first tap only arms the confirmation. Removal needs a second tap.
                        if (!confirmRemove) {
                            confirmRemove = true
                        } else if (!busy) {
                            scope.launch {
                                busy = true
                                runCatching { api.removePerson(person.pubkey) }
                                    .onSuccess {
                                        // Dropped so the card cannot keep showing a space for a
                                        // removed person.
                                        space = null
                                        status = "REMOVED"
                                        statusColor = Seq1.Display.copy(alpha = 0.5f)
                                        host.refresh()
                                        onChanged(person.pubkey)
                                    }
                                    .onFailure {
                                        status = it.message ?: "FAILED"
                                        statusColor = statusColour("error")
                                    }
                                // Disarmed after any attempt, so a failed removal needs two taps
                                // again.
                                confirmRemove = false
                                busy = false
                            }
                        }
                    }
                }
            }
        }
    }
}
