/*
 * Bundles a host, coroutine scope, clipboard manager, JSON object and copy callback, and renders
 * CopyButtons with them when Content is composed; it adds no logic of its own.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.app.AppHost

class CopyButtonsContent(
    private val host: AppHost,
    private val scope: CoroutineScope,
    private val manager: ClipboardManager,
    private val json: JsonObject,
    private val onCopy: (Any) -> Unit,
) {
    @Composable
    public fun Content() {
CopyButtons(host, scope, manager, json, onCopy)
    }
}
