/*
 * Builds the scrolling session list from the view model's flows, each collected with the lifecycle
 * so the list recomposes whenever one of them emits. The rows come in a fixed order: the error
 * message, the reconnecting row, then either a loading line or one animated SessionCard per
 * visible session, and last the key hints when a keyboard is present and there is more than one
 * session. The special rows use keys that begin with two underscores, apart from the session names
 * that key the cards.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.KeyboardPresence
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions

/**
 * The session list: the model's error, a reconnecting row while the live state is down, then one
 * card per visible session, in the model's order.
 */
@Composable
fun SessionList(model: SessionsViewModel, wide: Boolean, onDictate: (String) -> Unit) {
    val frame by model.state.collectAsStateWithLifecycle()
    val visible by model.visible.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val selected by model.selected.collectAsStateWithLifecycle()
    val panes by model.panes.collectAsStateWithLifecycle()
    val newSession by model.newSession.collectAsStateWithLifecycle()
    val connected by model.connected.collectAsStateWithLifecycle()
    val healTasks by model.healTasks.collectAsStateWithLifecycle()
    val closeStage by model.closeStage.collectAsStateWithLifecycle()
    val forcedIdle by model.forcedIdle.collectAsStateWithLifecycle()
    val dictation by VoiceActions.dictation.collectAsStateWithLifecycle()
    val keyboard by KeyboardPresence.present.collectAsStateWithLifecycle()
    // The selection is collected again, this time as a State holder rather than through a
    // delegate, so navKeysItem receives the holder itself and not the value read at this point of
    // composition.
    val selectedState = model.selected.collectAsStateWithLifecycle()
    // Pane numbers and the concurrent flag exist only in this mode; on a narrow screen, or with
    // panes inactive, every card gets concurrent false and slot null.
    val multi = wide && panes.active

    // The bottom padding adds FabClearance so the last card can scroll clear of the floating
    // button.
    LazyColumn(
        Modifier.fillMaxSize().testTag("session-list"),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = FabClearance + 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        error?.let { text ->
            item(key = "__error") {
                // A tap dismisses the message.
                Text(
                    text,
                    Modifier
                        .fillMaxWidth()
                        .background(Seq1.Red400.copy(alpha = .05f), R4)
                        .border(1.dp, Seq1.Red400.copy(alpha = .2f), R4)
                        .clickable { model.toast(null) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Seq1.Red400.copy(alpha = 0.8f),
                    style = mono(12),
                )
            }
        }
        // This row sits above the cards, which stay on screen while disconnected; connected is
        // also handed to each SessionCard, and Retry now calls model.connect() at once.
        if (!connected) {
            item(key = "__reconnecting") {
                Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Seq1.Display.copy(alpha = 0.4f), strokeWidth = 1.5.dp)
                    Spacer(Modifier.height(12.dp))
                    Text("Reconnecting…", style = mono(12), color = Seq1.Display.copy(alpha = 0.4f))
                    Text(
                        "Retry now",
                        Modifier.clickable { model.connect() }.padding(8.dp),
                        style = mono(12),
                        color = Seq1.Teal,
                    )
                }
            }
        }
        // Copied into a plain val because the delegated frame cannot be smart-cast; after the null
        // check, current is non-null for every SessionCard.
        val current = frame
        // Until the first frame arrives, only the loading line shows here; the error and
        // reconnecting rows above still appear.
        if (current == null) {
            item(key = "__loading") {
                Text(
                    "LOADING SESSIONS",
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    color = Seq1.Display.copy(alpha = 0.25f),
                    style = mono(10, tracking = Track.x25),
                )
            }
        } else {
            // Keyed by name, so a card's state follows its session when the list reorders.
            items(visible, key = { it.name }) { entry ->
                val name = entry.name
                // Open in another pane but not the selected one.
                val concurrent = multi && name != selected && panes.has(name)
                // One-based pane number, e.g. the first pane gives 1; null outside multi-pane mode.
                val slot = if (multi && panes.has(name)) panes.slots.indexOfFirst { it.session == name } + 1 else null
                // The same spring, stiffness 400, fades cards in and out and moves them when the
                // order changes; cards are capped at 1000 dp on a wide screen and 576 dp
                // otherwise.
                Box(
                    Modifier
                        .animateItem(
                            fadeInSpec = spring(stiffness = 400f),
                            placementSpec = spring(stiffness = 400f, visibilityThreshold = IntOffset(1, 1)),
                            fadeOutSpec = spring(stiffness = 400f),
                        )
                        .widthIn(max = if (wide) 1000.dp else 576.dp)
                        .testTag("session-$name"),
                ) {
                    // Only the first heal task listed for the session is passed; a session with no
                    // entry in healTasks or closeStage gets null for that argument, and forced
                    // idle is a membership test on the session name.
                    SessionCard(
                        model, entry, current, name == selected, name == newSession, connected,
                        healTasks[name]?.firstOrNull(), closeStage[name], name in forcedIdle, dictation,
                        onDictate, concurrent, slot,
                    )
                }
            }
            // With a keyboard attached and something to move between, the list says which keys move.
            if (visible.size > 1 && keyboard) {
                // Added after every card, under its own key __nav.
                item(key = "__nav", content = navKeysItem(wide, selectedState))
            }
        }
    }
}

/** The keys that move through the list ([panes]: and between the panes), dim until a session is selected. */
@Composable
fun NavKeys(panes: Boolean, enabled: Boolean) {
    // With panes the hint reads ↑ ↓ SELECT · ← → PANES · CTRL+↑ ↓ ADD PANE · K KEYS, without them
    // ↑ ↓ SELECT · K KEYS; enabled picks alpha 0.35, otherwise 0.15.
    Text(
        "\u2191 \u2193 SELECT" + (if (panes) "  \u00b7  \u2190 \u2192 PANES  \u00b7  CTRL+\u2191 \u2193 ADD PANE" else "") + "  \u00b7  K KEYS",
        Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("nav-keys"),
        color = Seq1.Display.copy(alpha = if (enabled) 0.35f else 0.15f),
        style = mono(9, tracking = Track.x2),
    )
}
