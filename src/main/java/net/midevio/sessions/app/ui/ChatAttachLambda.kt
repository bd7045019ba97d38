package net.midevio.sessions.app.ui

import androidx.compose.ui.unit.IntSize
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.Shortcuts

/**
 * kind selects how value is read; a value of the wrong type for its kind throws
 * ClassCastException.
 */
class ChatAttachLambda(
    private val onFiles: (Any?) -> Unit,
    private val kind: Int,
) : (Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            // A single picked file is passed on as a one-element list.
            0 -> {
                val file = value as PickedFile
                onFiles(listOf(file))
            }
            // Passes on the measured height.
            1 -> onFiles((value as IntSize).height)
            else -> {
                val files = value as List<PickedFile>
                val selected = Shortcuts.selected.value as String?
                val candidates = ComposerDrop.targets.filter {
                    // A null selection admits every target; otherwise the session, minus any
                    // "term:" prefix, must equal it.
                    selected == null || it.session.removePrefix("term:") == selected
                }
                // Prefer the target in the active region, then any matching target, else the fallback.
                val target = candidates.firstOrNull { it.region == ActiveRegion.region.value }
                    ?: candidates.firstOrNull()
                if (target == null) {
                    onFiles(files)
                } else {
                    target.deliver(files)
                }
            }
        }
    }
}
