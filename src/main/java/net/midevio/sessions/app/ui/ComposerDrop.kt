package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import java.util.concurrent.CopyOnWriteArrayList
import net.midevio.sessions.app.PickedFile

// Registry of the composers on screen that can receive dropped content, one
// entry per region and session while the composer is in the composition.
internal object ComposerDrop {
    class Target(
        val region: Region,
        val session: String,
        val deliver: (List<PickedFile>) -> Unit,
    )

    /**
     * Copy-on-write lets the list be iterated while composers register or leave.
     */
    @JvmField
    val targets = CopyOnWriteArrayList<Target>()

    @Composable
    fun Register(region: Region, session: String, deliver: (List<PickedFile>) -> Unit) {
        // Reads the latest callback, so a new lambda does not re-register the target.
        val current = rememberUpdatedState(deliver)
        /**
         * A new region or session disposes the old entry and adds a new one.
         */
        DisposableEffect(region, session) {
            val target = Target(region, session) { current.value(it) }
            // Duplicates are kept, so two composers with the same region and session both get
            // entries.
            targets.add(target)
            onDispose { targets.remove(target) }
        }
    }
}
