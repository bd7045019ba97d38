package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

@Composable
fun PersonRow(person: Person, onClick: () -> Unit) {
  // Computed once so the dot's word and colour share one status.
  val status = statusWord(person)
  // Background, border and clickable precede padding, so fill, outline and touch target span the
  // whole 64dp card.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .height(64.dp)
      .background(Seq1.Display.copy(alpha = 0.03f), shape = RecoverCardShape)
      .border(1.dp, Seq1.Display.copy(alpha = 0.10f), RecoverCardShape)
      .clickable(onClickLabel = "open ${person.name}", role = Role.Button, onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 10.dp)
      .testTag("person-${person.pubkey}"),
    verticalArrangement = Arrangement.SpaceBetween,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Weight 1f leaves the dot its room, so a long name ellipsizes rather than pushing the dot
      // out.
      Text(
        person.name,
        modifier = Modifier.weight(1f),
        color = Seq1.Display.copy(alpha = if (person.removed) 0.45f else 0.90f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = mono(12, FontWeight.Bold),
      )
      // The dot carries the status word as well as its colour.
      StateDot(status.uppercase(), statusColour(status))
    }
    // Kept to one line so both rows fit the fixed 64dp height.
    Text(
      summary(person),
      color = Seq1.Display.copy(alpha = 0.55f),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = mono(11),
    )
  }
}
