package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

/**
 * Recomposes the words step: kind 0 checks the words, any other kind shows
 * them to be written down.
 */
internal class PrincipalFirstRunLambda28(
    private val words: List<String>,
    private val onSaved: () -> Unit,
    private val onBack: () -> Unit,
    changed: Int,
    private val classId: Int,
) {

  @Composable
  operator fun invoke() {
    // Only classId 0 picks CheckWords; any other value shows WriteDownWords. Both get the same
    // words and callbacks.
    when (classId) {
      0 -> CheckWords(
        words,
        onSaved,
        onBack,
      )
      else -> WriteDownWords(
        words,
        onSaved,
        onBack,
      )
    }
  }
}
