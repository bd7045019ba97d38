/*
 * Draws the bar over the session list and its drop-down menu. The menu's open flag, selected row
 * index and system-drawer flag are all read from and written to HeaderMenu's shared state, not
 * held in these composables, so the bar's MENU toggle and the menu card always see the same
 * values. Header shows HeaderMenuCard in a popup while the open flag is set. HeaderMenuCard builds
 * the ordered entry list, clamps the selected index to it and hands both to HeaderMenuCardContent.
 * MenuRow, SystemDrawerRow and SettingRow each draw one row, and all three use the same faint teal
 * background for the selected state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

/** Accessibility names the header menu answers to. */
object HeaderMenuTags {
    const val MENU = "Header menu"
}

/** One row of the header menu's system drawer. */
class SettingCell(val label: String, val act: () -> Unit)

/** The recordings glyph of the menu's Recordings row. */
val recordingsLambda: @Composable () -> Unit = { RecordingsGlyph(Seq1.Display.copy(alpha = 0.6f), 16.dp) }

/**
 * The bar over the session list: the title, the connection lamp, the gates and notes counts and
 * the menu, which reaches every other screen.
 */
@Composable
fun Header(
    onFilter: () -> Unit,
    onRecordings: () -> Unit,
    onAccount: () -> Unit,
    wide: Boolean,
    connected: Boolean,
    onQueues: () -> Unit,
    gates: Int,
    onGates: () -> Unit,
    unread: Int,
    onNotes: () -> Unit,
    onSettings: () -> Unit,
    onDebug: () -> Unit,
) {
    // Collected with the lifecycle, so the bar recomposes whenever anything sets HeaderMenu.open,
    // including the popup's dismiss and each entry's close wrapper.
    val menuOpen by HeaderMenu.open.collectAsStateWithLifecycle()
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = if (wide) 20.dp else 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("SESSIONS", color = Seq1.Display, style = mono(12, FontWeight.Bold, Track.x25))
        Spacer(Modifier.width(10.dp))
        // The connection lamp: a 6dp dot, teal when connected and amber otherwise, with a spoken
        // description because its colour alone carries the meaning.
        Box(
            Modifier
                .size(6.dp)
                .background(if (connected) Seq1.Teal else Seq1.Amber400, CircleShape)
                .semantics { contentDescription = if (connected) "connected" else "not connected" },
        )
        // The weighted spacer takes all spare width, pushing the counts and MENU to the right
        // edge.
        Spacer(Modifier.weight(1f))
        HeaderCount(Ic.Gates, "Gates", gates, Seq1.Amber400, "header-gates", onGates)
        HeaderCount(Ic.Bell, "Notifications", unread, Seq1.Teal, "header-notes", onNotes)
        Text(
            "MENU",
            Modifier
                .testTag("header-menu-button")
                .semantics { contentDescription = "Menu" }
                .clickable {
                    // Each toggle resets the highlight to the first row, so the menu never opens
                    // on a row left over from an earlier visit.
                    HeaderMenu.selected.value = 0
                    HeaderMenu.open.value = !HeaderMenu.open.value
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            color = if (menuOpen) Seq1.Teal else Seq1.Display.copy(alpha = 0.6f),
            style = mono(10, tracking = Track.x2),
        )
    }
    // The popup is only composed while open, so closing it discards the card and its
    // FocusRequester.
    if (menuOpen) {
        // With a focusable popup, a tap outside or back reaches onDismissRequest, which hides the
        // menu through the same shared flag.
        Popup(
            alignment = Alignment.TopEnd,
            onDismissRequest = { HeaderMenu.hide() },
            properties = PopupProperties(focusable = true),
        ) {
            // The header's gate count goes in as the card's waiting count.
            HeaderMenuCard(onFilter, onRecordings, onAccount, onQueues, gates, onGates, unread, onNotes, onSettings, onDebug)
        }
    }
}

/** An icon with its count beside it; the count shows only above zero. */
@Composable
private fun HeaderCount(icon: ImageVector, label: String, count: Int, accent: Color, tag: String, onClick: () -> Unit) {
    // The count is folded into the row's own description, e.g. "Gates: 3", or just "Gates" at
    // zero; the icon gets no description of its own.
    Row(
        Modifier
            .testTag(tag)
            .semantics { contentDescription = if (count > 0) "$label: $count" else label }
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At zero the icon is drawn in muted grey instead of the accent colour, and no number
        // follows it.
        Icon(icon, null, Modifier.size(16.dp), tint = if (count > 0) accent else Seq1.Display.copy(alpha = 0.4f))
        if (count > 0) {
            Spacer(Modifier.width(4.dp))
            Text("$count", color = accent, style = mono(10, FontWeight.Bold))
        }
    }
}

/**
 * The header menu: the eight screens, then the system drawer with settings and debug. Each entry
 * closes the menu before it runs.
 */
@Composable
fun HeaderMenuCard(
    onFilter: () -> Unit,
    onRecordings: () -> Unit,
    onAccount: () -> Unit,
    onQueues: () -> Unit,
    waiting: Int,
    onGates: () -> Unit,
    unread: Int,
    onNotes: () -> Unit,
    onSettings: () -> Unit,
    onDebug: () -> Unit,
) {
    // The selected index is shared state and can point past the entry list when the drawer has
    // just closed; the clamp below fixes that.
    val at by HeaderMenu.selected.collectAsStateWithLifecycle()
    // Kept as a State rather than a delegate because the content needs the state object itself,
    // not just its current value.
    val systemOpen = HeaderMenu.systemOpen.collectAsStateWithLifecycle()
    val focus = remember { FocusRequester() }
    // Wraps an action so the menu hides first and the action runs second, leaving the screen it
    // opens uncovered by the popup.
    val close: (() -> Unit) -> () -> Unit = { act -> { HeaderMenu.hide(); act() } }
    // The drawer's two cells; their wrapped actions are reused as extra entries while the drawer
    // is open.
    val cells = listOf(SettingCell("Settings", close(onSettings)), SettingCell("Debug", close(onDebug)))
    // Eight screen entries keyed F, R, G, N, Q, A, V, P, then S. S only toggles the drawer and
    // does not close the menu. With the drawer open, the two cells follow with no key, for eleven
    // entries in all.
    val entries = listOf(
        HeaderMenuEntry(Key.F, close(onFilter)),
        HeaderMenuEntry(Key.R, close(onRecordings)),
        HeaderMenuEntry(Key.G, close(onGates)),
        HeaderMenuEntry(Key.N, close(onNotes)),
        HeaderMenuEntry(Key.Q, close(onQueues)),
        HeaderMenuEntry(Key.A, close(onAccount)),
        HeaderMenuEntry(Key.V, close { ScreenNav.recover.value = true }),
        HeaderMenuEntry(Key.P, close { ScreenNav.people.value = true }),
        HeaderMenuEntry(Key.S) { HeaderMenu.systemOpen.value = !HeaderMenu.systemOpen.value },
    ) + if (systemOpen.value) cells.map { HeaderMenuEntry(null, it.act) } else emptyList()
    // For example, if the drawer closes while the highlight sits on Debug at index 10, lastIndex
    // drops to 8 and the highlight moves to the S row.
    HeaderMenuCardContent(at.coerceIn(0, entries.lastIndex), entries, focus, waiting, unread, true, cells, systemOpen)
}

/** One menu row: icon, label and status, an optional count, and the row's key letter. */
@Composable
fun MenuRow(
    icon: ImageVector?,
    label: String,
    status: String,
    testTag: String,
    action: () -> Unit,
    letter: String,
    selected: Boolean,
    iconContent: (@Composable () -> Unit)? = null,
    showBadge: Boolean = false,
    count: Int? = null,
    badgeColor: Color = Seq1.Amber400,
) {
    // The row is clickable across its full width; the selected state shows as a 3dp teal bar on
    // the left plus a faint teal wash.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .clickable(onClick = action)
            .drawBehind {
                // The selected row carries a teal bar down its left edge.
                if (selected) drawRect(Seq1.Teal.copy(alpha = 0.9f), size = Size(3.dp.toPx(), size.height))
            }
            .background(if (selected) Seq1.Teal.copy(alpha = 0.05f) else Color.Transparent)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Custom iconContent wins over the vector icon. With neither, the empty 16dp box still
        // keeps the label column aligned with the other rows.
        Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            if (iconContent != null) iconContent()
            else if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = Seq1.Display.copy(alpha = 0.6f))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = Seq1.Display, style = mono(12))
            Text(status, color = Seq1.Display.copy(alpha = 0.4f), style = mono(10))
        }
        // A numeric count takes precedence; the plain dot badge shows only when there is no count
        // and showBadge is set.
        if (count != null) {
            Text(
                "$count",
                Modifier
                    .padding(start = 8.dp)
                    .border(1.dp, badgeColor.copy(alpha = 0.4f), R4)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                color = badgeColor,
                style = mono(10, FontWeight.Bold),
            )
        } else if (showBadge) {
            Box(Modifier.padding(start = 8.dp).size(6.dp).background(badgeColor, CircleShape))
        }
        Spacer(Modifier.width(10.dp))
        // The key letter at the far right is display text only; this row does not handle keys.
        Text(letter, color = Seq1.Display.copy(alpha = 0.3f), style = mono(10))
    }
}

/** The row that opens and closes the system drawer. */
@Composable
fun SystemDrawerRow(open: Boolean, selected: Boolean, expand: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("menu-system")
            .semantics {
                contentDescription = "System: settings and debug"
                stateDescription = if (open) "shown" else "hidden"
            }
            .clickable(onClick = expand)
            .background(if (selected) Seq1.Teal.copy(alpha = 0.05f) else Color.Transparent)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("SYSTEM", Modifier.weight(1f), color = Seq1.Display.copy(alpha = 0.5f), style = mono(10, tracking = Track.x2))
        // A down triangle while the drawer is open, a right-pointing one while it is closed.
        Text(if (open) "\u25be" else "\u25b8", color = Seq1.Display.copy(alpha = 0.5f), style = mono(10))
        Spacer(Modifier.width(10.dp))
        // Matches the Key.S entry that HeaderMenuCard binds to the drawer toggle.
        Text("S", color = Seq1.Display.copy(alpha = 0.3f), style = mono(10))
    }
}

/** One row of the open system drawer. */
@Composable
fun SettingRow(selected: Boolean, entry: () -> Unit, cell: SettingCell? = null) {
    // A row passed without a cell is labelled "Setting". Its test tag is the label lowercased,
    // e.g. "Settings" gives "menu-settings".
    val label = cell?.label ?: "Setting"
    Text(
        label,
        Modifier
            .fillMaxWidth()
            .testTag("menu-" + label.lowercase())
            .clickable(onClick = entry)
            .background(if (selected) Seq1.Teal.copy(alpha = 0.05f) else Color.Transparent)
            .padding(start = 42.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
        color = Seq1.Display.copy(alpha = 0.8f),
        style = mono(11),
    )
}
