package net.midevio.sessions.app.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handling for the header menu, acting on the [entries] list and writing the
 * selection to [HeaderMenu]. Every key down without Ctrl, Meta or Alt is consumed.
 */
class HeaderMenuKeyHandler(private val at: Int, private val entries: List<HeaderMenuEntry>) : (KeyEvent) -> Boolean {
// Down/Up move the selection with wrap-around, Enter, keypad Enter and Space run
// the selected entry, Escape hides the menu, and an entry's letter selects and runs it.
override fun invoke(nativeKeyEvent: KeyEvent): Boolean {
  // Key-up events and Ctrl, Meta or Alt chords return false, so other handlers still get them.
  if (nativeKeyEvent.type != KeyEventType.KeyDown ||
    nativeKeyEvent.nativeKeyEvent.isCtrlPressed ||
    nativeKeyEvent.nativeKeyEvent.isMetaPressed ||
    nativeKeyEvent.nativeKeyEvent.isAltPressed) return false
  // Letters match by key code. When two entries share a letter, the first one wins.
  when (val k = nativeKeyEvent.key) {
    // With 8 entries, Down from 7 gives 0.
    Key.DirectionDown -> HeaderMenu.selected.value = (at + 1) % entries.size
    // Adding entries.size keeps the remainder non-negative: Up from 0 with 8 entries gives 7.
    Key.DirectionUp -> HeaderMenu.selected.value = (at - 1 + entries.size) % entries.size
    Key.Enter, Key.NumPadEnter, Key.Spacebar -> entries[at].act()
    Key.Escape -> HeaderMenu.hide()
    else -> entries.indexOfFirst { it.letter != null && it.letter.keyCode == k.keyCode }
        .takeIf { it >= 0 }?.let { i -> HeaderMenu.selected.value = i; entries[i].act() }
  }
return true
}
}
