/*
 * Wraps the arguments for Bubble in a composable function object, so the call can be passed around
 * and later run as a plain @Composable () -> Unit.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

/** Recomposes [Bubble] with the captured arguments. */
class ChatViewBubbleContent(
    private val text: String,
    private val isOwn: Boolean,
    private val accent: Long,
    private val highlighted: Boolean?,
    private val onAction: () -> Unit,
    private val compact: Boolean,
    private val label: String,
    private val reactions: List<String>
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
      // Every invocation passes the same captured values again.
      Bubble(text, isOwn, accent, highlighted, onAction, compact, label, reactions)
  }
}
