/*
 * Provides a no-argument callback bound to a text value and a classId. Ids 0 to 4 open text as a
 * URL through the installed Platform. Id 5 reports whether text matches the shortcut selection,
 * and any other id toggles a draft recording that targets text.
 */
package net.midevio.sessions.app.ui

import kotlin.jvm.functions.Function0
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.voice.ActiveRecording
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recorder

internal class ChatMediaCallback(
  val text: String,
  private val classId: Int,
) : Function0<Any?> {
  override fun invoke(): Any? {
    when (classId) {
      // Throws IllegalStateException while Platform.current is still null.
      0 -> (Platform.current ?: throw IllegalStateException("Platform.install() not called")).openUrl(text)
      1 -> (Platform.current ?: throw IllegalStateException("Platform.install() not called")).openUrl(text)
      2 -> (Platform.current ?: throw IllegalStateException("Platform.install() not called")).openUrl(text)
      3 -> (Platform.current ?: throw IllegalStateException("Platform.install() not called")).openUrl(text)
      4 -> (Platform.current ?: throw IllegalStateException("Platform.install() not called")).openUrl(text)
      // True when nothing is selected, or when the selection equals text without a leading
      // "term:"; for example, "term:a" matches the selection "a".
      5 ->
        return Shortcuts.selected.value.let { selected ->
          selected == null || selected == text.removePrefix("term:")
        }

      else -> {
        // Toggles a draft recording for this session.
        val activeRecording: ActiveRecording? = Recorder.active.value
        if (activeRecording?.purpose == Purpose.DRAFT && activeRecording?.target == text) {
          Recorder.stop()
        } else {
          Recorder.start(Purpose.DRAFT, text)
        }
      }
    }
    return Unit
  }
}
