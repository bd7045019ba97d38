package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

// After the first run, a new selection on a wide layout closes the gates and notes panels.
internal fun closePanelsOnSelection(
  seenSelection: MutableState<Any?>,
  selected: MutableState<Any?>,
  showGates: MutableState<Any?>,
  gateFocus: MutableState<Any?>,
  showNotes: MutableState<Any?>
): Unit {
  // seenSelection is false on the first run, so the initial selection never closes panels, and a
  // null selection never does.
  if (seenSelection.value as Boolean && !(selected.value == null)) {
    if (ActiveRegion.wide) {
      setShowGates(showGates, false)
      gateFocus.value = null
      setShowNotes(showNotes, false)
    }
  }
  // Set after the check, so only later runs can close the panels.
  seenSelection.value = true
}
