package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

/**
 * Recomposes a [Para] with the text and alpha it was given.
 */
internal class PrincipalFirstRunLambda2(
    private val vaultOpen: String,
    private val openVault: Float,
    changed: Int,
    defaults: Int,
) {

  @Composable
  operator fun invoke() {
    // The text and alpha are passed on unchanged, so this redraws the caller's line.
    Para(vaultOpen, openVault)
  }
}
