/*
 * Lists the people who can sign in besides the owner, always using the owner's token. While a
 * person is open, their sheet replaces the whole screen. The list loads once per api, and again on
 * retry or after a change in the sheet. The status line at the top shows loading, a failure, an
 * empty list, or the count with the audit chain's state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi

/**
 * People: who else can sign in, and to what. The list comes from the server; a person opens into
 * their sheet, whose changes reload the list and keep that person open.
 */
@Composable
fun PrincipalsScreen(host: AppHost, wide: Boolean, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The owner's own token, whatever view is open.
    val api = remember(host) { SessionsApi(ServerConfig.baseUrl, (host as SessionsApp).http, ViewAs.owner(host)) }
    // Null until the first successful load.
    var people by remember { mutableStateOf<People?>(null) }
    var problem by remember { mutableStateOf("") }
    // The pubkey of the open person, or null while the list shows.
    var open by remember { mutableStateOf<String?>(null) }

    // A failure keeps the last loaded people and sets the problem line, falling back to "no
    // answer" when the error has no message. A success replaces the list and clears the problem.
    suspend fun load() {
        runCatching { withContext(Dispatchers.IO) { loadPrincipals(api) } }
            .onSuccess { people = it; problem = "" }
            .onFailure { problem = "Could not load people: ${it.message ?: "no answer"}" }
    }
    LaunchedEffect(api) { load() }

    // The open person is looked up by pubkey in the current list, so after a reload the sheet
    // shows fresh data. If that pubkey is no longer listed, the list shows instead.
    val person = people?.people?.firstOrNull { it.pubkey == open }
    if (person != null) {
        PersonSheet(host, api, wide, person, onChanged = { scope.launch { load() } }, onBack = { open = null })
        return
    }
    Column(Modifier.fillMaxSize().background(Seq1.Stone900).testTag("people")) {
        RecoverHeader("PEOPLE", "Close people", "people-back", onClose)
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            // On wide screens the list is capped at 720 dp and centred.
            LazyColumn(
                (if (wide) Modifier.widthIn(max = 720.dp) else Modifier).fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    val p = people
                    // Checked in order: a problem wins over everything, then loading, then the
                    // empty case. Example: 3 people with 12 audit entries and an intact chain read
                    // "3 people · audit 12 entries, chain intact".
                    val line = when {
                        problem.isNotEmpty() -> problem
                        p == null -> "Loading\u2026"
                        p.people.isEmpty() -> "Nobody else has access."
                        else -> "${p.people.size} people \u00b7 audit ${p.auditEntries} entries, " +
                            if (p.auditIntact) "chain intact" else "CHAIN BROKEN"
                    }
                    // Amber for a problem or a broken chain. Before the first load the comparison
                    // with false fails, so the loading line stays dim.
                    StatusSlot(line, "people-status", if (problem.isNotEmpty() || p?.auditIntact == false) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.5f))
                    // The retry link shows only when there is a problem.
                    if (problem.isNotEmpty()) RecoverLink("TRY AGAIN \u25b8", "people-retry") { scope.launch { load() } }
                }
                items(people?.people.orEmpty(), key = { it.pubkey }) { p ->
                    PersonRow(p) { open = p.pubkey }
                }
                // The history item appears only once people has loaded.
                people?.let { p -> item { History(p) } }
            }
        }
    }
}
