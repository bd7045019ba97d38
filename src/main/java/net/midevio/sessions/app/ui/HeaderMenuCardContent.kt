/*
 * Draws the header menu card as a column of eight fixed rows, then, when showSystem is set, a
 * hairline, the system drawer row and, while the drawer is open, one row per setting cell. Each
 * row reads its action from entries and is marked selected when at equals its index, so the rows
 * and the key handler must agree on the same list order. The column requests focus once and sends
 * key events to HeaderMenuKeyHandler.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1

/**
 * Contents of the header menu card: the menu rows and, when [showSystem] is set,
 * a hairline, the system drawer row and, while the drawer is open, its setting rows.
 * Requests focus when first composed and handles the menu keys.
 */
@Composable
fun HeaderMenuCardContent(
at: Int,
entries: List<HeaderMenuEntry>,
focus: FocusRequester,
waiting: Int,
unread: Int,
showSystem: Boolean,
systemDrawerCells: List<SettingCell>,
systemDrawerOpen: State<Boolean>) {
// Keyed on Unit, so focus is requested once when the card enters composition and not again when
// the selection changes; a failed request is ignored.
LaunchedEffect(Unit) { requestHeaderMenuFocus(focus) }
// The key handler captures at by value, so remember is keyed on at and entries to rebuild it after
// each move; with a stale handler, Down from at = 2 would keep setting 3. The preview key handler
// sits before focusRequester and focusable, so it sees keys while the card holds focus.
Column(
        modifier = Modifier
            .widthIn(min = 260.dp, max = 340.dp)
            .background(Seq1.Stone900, R4)
            .border(1.dp, Seq1.Display.copy(alpha = 0.15f), R4)
            .padding(vertical = 6.dp)
            .testTag("header-menu")
            .onPreviewKeyEvent(remember(at, entries) { HeaderMenuKeyHandler(at, entries) })
            .focusRequester(focus)
            .focusable()
            .semantics { contentDescription = HeaderMenuTags.MENU },
    ) {
        // The fixed rows read entries[0] to entries[7], so entries needs at least eight items, and
        // reordering a row means reordering its entry too.
        MenuRow(
            icon = Ic.Filter,
            label = "Filter sessions",
            status = "Narrow by name, state or model",
            testTag = "menu-filter",
            action = entries[0].act,
            letter = "F",
            selected = at == 0)
        MenuRow(
            icon = null,
            label = "Recordings",
            status = "Voice notes and dictations",
            testTag = "menu-recordings",
            iconContent = recordingsLambda,
            action = entries[1].act,
            letter = "R",
            selected = at == 1,
        )
        // With waiting = 0 the status is "Nothing waiting on you", with no badge and no count;
        // with waiting = 3 it shows "3 waiting on you", a badge and a count of 3.
        MenuRow(
            icon = Ic.Gates, label = "Gates",
            status = if (waiting == 0) "Nothing waiting on you" else "$waiting waiting on you",
            testTag = "menu-gates", showBadge = waiting > 0, count = waiting.takeIf { it > 0 },
            action = entries[2].act, letter = "G", selected = at == 2)
        // With unread = 0 the count is null; showBadge is not passed here.
        MenuRow(
            icon = Ic.Bell, label = "Notifications",
            status = if (unread == 0) "Nothing unread" else "$unread unread",
            testTag = "menu-notifications", count = unread.takeIf { it > 0 },
            badgeColor = Seq1.Teal,
            action = entries[3].act, letter = "N", selected = at == 3)
        MenuRow(
            icon = Ic.Queues, label = "Queues",
            status = "Waiting and running",
            testTag = "menu-queues",
            action = entries[4].act, letter = "Q", selected = at == 4)
        MenuRow(
            icon = Ic.Key, label = "Account manager",
            status = "Account for each session",
            testTag = "menu-account",
            action = entries[5].act, letter = "A", selected = at == 5)
        // The letter shown here is a plain string; the key handler matches the Key stored in
        // entries[6], so the two must be kept in agreement.
        MenuRow(
            icon = Ic.Recover, label = "Recover",
            status = "Rebuild the box: works with it down",
            testTag = "menu-recover",
            action = entries[6].act, letter = "V", selected = at == 6)
        MenuRow(
            icon = Ic.People, label = "People",
            status = "Who else can sign in, and to what",
            testTag = "menu-principals",
            action = entries[7].act, letter = "P", selected = at == 7)
        // Without the system section, entries past index 7 are not drawn here, but Up and Down
        // still wrap over the whole entries list.
        if (showSystem) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .height(1.dp)
                    .background(Seq1.Display.copy(alpha = 0.10f)),
            )
            // The drawer row is index 8, so a tap or Enter on it runs entries[8].act.
            SystemDrawerRow(
                open = systemDrawerOpen.value,
                selected = at == 8,
                expand = entries[8].act,
            )
            // Setting rows follow the drawer row, so their entries start at index 9.
            if (systemDrawerOpen.value) systemDrawerCells.forEachIndexed { idx, c ->
                SettingRow(selected = at == 9 + idx, entry = entries[9 + idx].act, cell = c)
            }
        }
    }
}
