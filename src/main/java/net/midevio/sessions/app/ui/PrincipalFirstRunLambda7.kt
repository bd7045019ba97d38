package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

/**
 * First-run card contents: kind 0 is the link back to the words, kind 1 the
 * make-a-key card, kind 2 the card for a key the user already has.
 */
internal class PrincipalFirstRunLambda7(
    private val openVault: () -> Unit,
    private val kind: Int,
) {

  @Composable
  operator fun invoke(scope: Any) {
    when (kind) {
      // Every kind opens the vault through the same callback; only the text and tags differ. Any
      // kind above 1 gets the have-a-key card.
      0 -> RecoverLink("SHOW MY WORDS AGAIN", "firstrun-check-again", openVault)
      1 -> {
        Para(
          "Make your key now. It takes a couple of minutes: you write down 12 words, then show Morgan a code.",
          0.7f,
        )
        RecoverActionRow(
          null,
          {},
          {
            RecoverButton("MAKE MY KEY", "firstrun-make") { openVault() }
          },
        )
      }
      else -> {
        Para(
          "Use the key card, the recovery words or the nsec you already have (or Amber on Android).",
          0.7f,
        )
        RecoverActionRow(
          null,
          {},
          {
            RecoverButton("USE MY KEY", "firstrun-use") { openVault() }
          },
        )
      }
    }
  }
}
