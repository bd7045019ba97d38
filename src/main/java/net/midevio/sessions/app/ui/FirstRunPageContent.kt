/*
 * Keeps three strings, a click callback and a composable slot, and passes them in the same order
 * to FirstRunPage when composed.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

class FirstRunPageContent(
    private val first: String,
    private val second: String,
    private val third: String,
    private val onClick: () -> Unit,
    private val content: @Composable () -> Unit,
) {
    @Composable
    public fun Content() {
FirstRunPage(first, second, third, onClick, content)
    }
}
