/*
 * Draws one header row for a gate list section, with the title filling the free width and the size
 * of the item list after it. The variant chooses between two layouts that share padding, colours
 * and text style. Variant 0 adds a badge and upper-cases the title, and any other value shows the
 * title unchanged. The class keeps only its constructor values and holds no state of its own.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

/**
 * Header row of a gate list section: a title followed by the item count.
 * Variant 0 shows the system badge and an upper-cased title; any other variant shows the title as given.
 */
internal class GateSectionHeader(private val variant: Int, private val title: String, private val items: List<*>) {
	@Composable
	operator fun invoke() {
		// Only 0 is matched, so every other value, negatives included, falls to the plain layout.
		when (variant) {
			0 -> {
				Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
					// The badge receives the title as given, not the upper-cased text.
					SystemBadge(title)
					Spacer(Modifier.width(8.dp))
					// weight(1f) gives the title all width left after the badge and spacer, which
					// pushes the count to the right edge.
					Text(text = title.uppercase(), modifier = Modifier.weight(1f), color = Seq1.Display.copy(alpha = 0.7f), style = mono(11, tracking = Track.widest))
					// The count is only the list size, so an empty list shows 0, and the elements
					// themselves are never read.
					Text(text = items.size.toString(), color = Seq1.Display.copy(alpha = 0.5f), style = mono(11, FontWeight.Bold))
				}
			}
			else -> {
				Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
					Text(text = title, modifier = Modifier.weight(1f), color = Seq1.Display.copy(alpha = 0.7f), style = mono(11, tracking = Track.widest))
					Text(text = items.size.toString(), color = Seq1.Display.copy(alpha = 0.5f), style = mono(11, FontWeight.Bold))
				}
			}
		}
	}
}
