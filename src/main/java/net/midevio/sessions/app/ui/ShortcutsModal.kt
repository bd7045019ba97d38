/*
 * Shows the shortcuts sheet as a scrim over the screen, with a sheet holding a search box and two
 * columns of key and action rows. The query lives in Shortcuts.helpQuery: the sheet reads it, the
 * search box writes to it, and each KeyColumn gets it to decide which rows to dim. The scrim, the
 * close icon and the sheet all close it through Shortcuts.hideHelp. The available width decides
 * whether the columns sit side by side or one under the other.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.core.KeyConvention
import net.midevio.kit.core.KeyConventions
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.Shortcuts

/**
 * Turns a shared key convention into the same (keys, action) pair that the hand-written rows use,
 * so both kinds can sit in one list.
 */
private fun KeyConvention.line() = other to action

/** The keys of the session list and a single session, as MainActivity handles them. */
private val SessionKeys = listOf(
    KeyConventions.SHORTCUTS_SHEET.line(),
    "Ctrl+L (hold) \u00b7 Volume up (hold)" to "Record a new session",
    KeyConventions.DICTATE_HOLD.line(),
    "\u2191 / \u2193" to "Move through the sessions",
    "Ctrl+X" to "Close the selected session \u00b7 again to go on",
    KeyConventions.CHAT_LEAVE_INPUT.line(),
    KeyConventions.CHAT_SCROLL.line(),
    KeyConventions.CHAT_RETURN.line(),
    "Ctrl + / \u2212 / 0" to "Zoom in \u00b7 out \u00b7 reset",
    KeyConventions.ESCAPE.line(),
)

/** The keys of the panes side by side. */
private val MultiKeys = listOf(
    "Ctrl+\u2191 / Ctrl+\u2193" to "Add the session above / below as a pane",
    KeyConventions.PANE_FOCUS.line(),
    KeyConventions.PANES.line(),
    "Esc" to "Back to one pane",
)

/**
 * The shortcuts sheet (K): every key the app answers to, with a search box that dims the rows
 * that do not match. Esc, K outside the box or a tap outside the sheet closes it.
 */
@Composable
fun ShortcutsModal(wide: Boolean) {
    // The search box writes back to this same flow, so every keystroke recomposes the sheet with
    // the new query.
    val query by Shortcuts.helpQuery.collectAsStateWithLifecycle()
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is asked for only once when the sheet enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { requestShortcutFocus(focus) }
    // The scrim covers the whole screen, and any tap that reaches it closes the sheet.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Seq1.Stone950.copy(alpha = 0.8f))
            .pointerInput(Unit) { detectTapGestures { Shortcuts.hideHelp() } },
        contentAlignment = Alignment.Center,
    ) {
        // Uses the width the scrim was given, not wide. That flag only caps the sheet at 760 or
        // 480 dp, so a narrow sheet in a window at least 900 dp wide still puts its columns side
        // by side.
        val stacked = maxWidth < 900.dp
        // The outer padding keeps 16 dp between the sheet and the screen edge. The inner padding
        // comes after verticalScroll, so it scrolls with the content.
        Column(
            Modifier
                .padding(16.dp)
                .widthIn(max = if (wide) 760.dp else 480.dp)
                .background(Seq1.Stone900, R4)
                .border(1.dp, Seq1.Display.copy(alpha = 0.15f), R4)
                // Taps on the sheet itself stay on it.
                .pointerInput(Unit) { detectTapGestures { } }
                .testTag("shortcuts-modal")
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight pushes the close icon to the right edge.
                Text("SHORTCUTS", Modifier.weight(1f), color = Seq1.Display, style = mono(12, FontWeight.Bold, Track.widest))
                Icon(
                    Ic.X, "Close shortcuts",
                    Modifier.size(16.dp).clickable { Shortcuts.hideHelp() },
                    tint = Seq1.Display.copy(alpha = 0.4f),
                )
            }
            // Single line, so Enter adds no line break to the query.
            BasicTextField(
                query,
                // Queries longer than 40 characters are cut to their first 40.
                { Shortcuts.helpQuery.value = it.take(40) },
                Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .testTag("shortcuts-search")
                    .semantics { contentDescription = KeyConventions.SHORTCUTS_SHEET.action }
                    .border(1.dp, Seq1.Display.copy(alpha = 0.2f), R4)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                textStyle = mono(12).copy(color = Seq1.Display),
                singleLine = true,
                cursorBrush = SolidColor(Seq1.Teal),
            )
            // Stacked, both columns get a 200 dp key column. Side by side, each takes half the
            // row, with 250 dp keys for sessions and 150 dp keys for multi-view.
            if (stacked) {
                KeyColumn("SESSIONS", SessionKeys, 200, true, query)
                KeyColumn("MULTI-VIEW", MultiKeys, 200, true, query)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Box(Modifier.weight(1f)) { KeyColumn("SESSIONS", SessionKeys, 250, true, query) }
                    Box(Modifier.weight(1f)) { KeyColumn("MULTI-VIEW", MultiKeys, 150, true, query) }
                }
            }
        }
    }
}

/** A titled column of keys and what they do; with a [query] and [dimMisses], the rows without it are dimmed. */
@Composable
fun KeyColumn(title: String, entries: List<Pair<String, String>>, keyWidth: Int, dimMisses: Boolean, query: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = Seq1.Display.copy(alpha = 0.4f), style = mono(9, tracking = Track.x2))
        // A row matches when the query is blank or null, or when either its keys or its action
        // contain the query, ignoring case. For example, "ctrl" matches "Ctrl+X". With dimMisses
        // false, every row matches.
        entries.forEach { (keys, action) ->
            val match = !dimMisses || query.isNullOrBlank() || keys.contains(query, true) || action.contains(query, true)
            // The tag follows the match state, so a test can count matching and dimmed rows.
            Row(Modifier.fillMaxWidth().testTag(if (match) "shortcut-match" else "shortcut-dimmed")) {
                // A fixed width for the keys lines the actions up in one column. Keys fall from
                // full alpha to 0.25 when dimmed.
                Text(keys, Modifier.width(keyWidth.dp), color = Seq1.Teal.copy(alpha = if (match) 1f else 0.25f), style = mono(11))
                Spacer(Modifier.width(8.dp))
                // Actions drop from 0.8 to 0.2 alpha when dimmed, so a miss stays readable but
                // faint.
                Text(action, color = Seq1.Display.copy(alpha = if (match) 0.8f else 0.2f), style = mono(11))
            }
        }
    }
}
