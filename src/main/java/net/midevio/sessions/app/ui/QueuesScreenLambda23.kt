/*
 * Draws a clickable header row for the deferred jobs list, showing the item count and an arrow for
 * its open state. The state lives as a Boolean under key in a shared snapshot map. isOpen is the
 * value captured when this was built, and a click writes its inverse back to the map.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

// Header row of the deferred jobs, with an up/down arrow for its open state.
internal class QueuesScreenLambda23(
  private val map: SnapshotStateMap<String, Boolean>,
  private val key: String,
  private val isOpen: Boolean,
  private val label: String,
  private val list: List<*>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // The handler is remembered against map, key and isOpen, so a new isOpen yields a new handler;
    // e.g. with isOpen false, a click stores true under key.
    val onClick0 = remember(map, key, isOpen) { { map[key] = !isOpen } }
    // Screen readers get a button described by label and the list size; e.g. label Jobs with three
    // items reads "Jobs · 3".
    val semantics0: SemanticsPropertyReceiver.() -> Unit = remember(label, list) { { role = Role.Button; contentDescription = "$label · ${list.size}" } }
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .border(1.dp, Seq1.Display.copy(alpha = 0.08f), R4)
        .clickable(onClick = onClick0)
        .semantics(properties = semantics0)
        .padding(horizontal = 12.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) lets the count text take all free width, pushing the arrow to the row's end.
      Text(
        "DEFERRED · ${list.size}",
        color = Seq1.Display.copy(alpha = 0.4f),
        style = mono(10, null, Track.widest),
        modifier = Modifier.weight(1f),
      )
      // The icon has no description of its own, since the row's semantics already describe the
      // control.
      Icon(
        if (isOpen) Ic.Up else Ic.Down,
        contentDescription = null,
        tint = Seq1.Display.copy(alpha = 0.4f),
        modifier = Modifier.size(12.dp),
      )
    }
  }
}
