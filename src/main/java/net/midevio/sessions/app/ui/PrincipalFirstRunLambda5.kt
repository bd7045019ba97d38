/*
 * Keeps one host, public key and callback, and the kind set by whichever constructor was used
 * chooses between a copy button and the share card. The callback is passed through unchanged, so
 * the caller's announce runs on either path.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.AppHost

/**
 * Kind 0 is the button that copies the public key and then announces it;
 * kind 1 recomposes [ShareKeyCard].
 */
internal class PrincipalFirstRunLambda5 private constructor(
    private val kind: Int,
    private val host: AppHost,
    private val pubkey: String,
    private val announce: () -> Unit,
) {

  constructor(
    host: AppHost,
    pubkey: String,
    announce: () -> Unit,
  ) : this(0, host, pubkey, announce)

  constructor(
    host: AppHost,
    pubkey: String,
    announce: () -> Unit,
    changed: Int,
  ) : this(1, host, pubkey, announce)

  @Composable
  operator fun invoke() {
    if (kind == 0) {
      RecoverButton("COPY", "firstrun-copy", Tone.Plain) {
        // The copy comes first, so the announcement only follows a finished copy call.
        host.copyToClipboard(pubkey)
        announce()
      }
    } else {
      ShareKeyCard(
        host,
        pubkey,
        announce,
      )
    }
  }
}
