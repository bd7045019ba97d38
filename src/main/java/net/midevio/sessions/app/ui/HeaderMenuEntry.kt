package net.midevio.sessions.app.ui

import androidx.compose.ui.input.key.Key

/**
 * One entry of the header menu. The rows and the key handler index into the
 * same list of entries. [letter] is the entry's keyboard letter, or null when
 * it has none; [act] is what both a tap and Enter run.
 */
class HeaderMenuEntry(
  val letter: Key?,
  val act: () -> Unit,
)
