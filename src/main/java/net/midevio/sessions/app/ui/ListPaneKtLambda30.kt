/*
 * Builds the body of the session filter dialog: a header with a title and a close icon, then four
 * toggle rows, one per session category. Each row reads its flag from prefs and, when clicked,
 * hands onChange a copy of prefs with only that flag replaced. No state is held here, so a row
 * shows its new value only once the caller passes the updated prefs back in. onClose is wired only
 * to the close icon.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.SessionPrefs

/** Content of the session filter dialog. */
internal fun filterDialogContent(
	prefs: SessionPrefs,
	onChange: (SessionPrefs) -> Unit,
	onClose: () -> Unit,
): @Composable () -> Unit = {
	Column(
		modifier = Modifier
			.widthIn(max = 320.dp)
			.background(Seq1.Stone900, RectangleShape)
			.border(1.dp, Seq1.Display.copy(alpha = 0.20f), RectangleShape),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
	) {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.padding(horizontal = 20.dp, vertical = 12.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// The title takes weight 1f, which pushes the close icon to the far end of the row.
			Text(
				text = "FILTER",
				modifier = Modifier.weight(1f, true),
				color = Seq1.Display.copy(alpha = 0.50f),
				style = mono(10, track = Track.x25),
			)
			// The 16 dp icon itself is the click target and the only place onClose is called.
			Icon(
				imageVector = Ic.X,
				contentDescription = "Close filter",
				modifier = Modifier
					.size(16.dp)
					.clickable(onClick = onClose),
				tint = Seq1.Display.copy(alpha = 0.40f),
			)
		}
		// Line() is called once before each of the four FilterRow calls, so there is one after the
		// header and one between each pair of rows.
		Line()
		// Example: if showInboxSessions is true and the row reports false, onChange receives prefs
		// with showInboxSessions false and every other field unchanged.
		FilterRow(
			icon = Ic.Mail,
			label = "Support sessions",
			accent = Seq1.Pink400,
			on = prefs.showInboxSessions,
			onClick = { onChange(prefs.copy(showInboxSessions = it)) },
		)
		Line()
		FilterRow(
			icon = Ic.Pause,
			label = "Parked task sessions",
			accent = Seq1.Orange400,
			on = prefs.showParkedSessions,
			onClick = { onChange(prefs.copy(showParkedSessions = it)) },
		)
		Line()
		// The Heal and PASN rows share the Zap icon and differ only by label and accent; this
		// accent alone is dimmed to 0.80 alpha.
		FilterRow(
			icon = Ic.Zap,
			label = "Heal sessions",
			accent = Seq1.Amber400.copy(alpha = 0.80f),
			on = prefs.showHealSessions,
			onClick = { onChange(prefs.copy(showHealSessions = it)) },
		)
		Line()
		FilterRow(
			icon = Ic.Zap,
			label = "PASN sessions",
			accent = Seq1.Violet400,
			on = prefs.showPasnSessions,
			onClick = { onChange(prefs.copy(showPasnSessions = it)) },
		)
	}
}
