/*
 * Makes a Compose element accept content dragged in from other apps. fileDropTarget keeps the
 * newest onHover and onDrop lambdas in remembered MutableState holders and passes those holders to
 * one androidFileDropTarget, remembered per context. The target object therefore survives
 * recompositions and still calls the current callbacks. It reports hover on enter, exit and end.
 * On drop it asks the activity for URI access, collects each clip item's URI, wraps them as
 * UriFile and forwards them, and the modifier unwraps them back to plain URIs.
 */
package net.midevio.sessions.app.ui

import android.app.Activity
import android.content.ContentResolver
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.toAndroidDragEvent

/**
 * DragAndDropTarget that reports hover changes and hands the dropped content URIs on,
 * wrapped as [UriFile].
 */
private class androidFileDropTarget(
    private val hover: MutableState<(Boolean) -> Unit>,
    private val activity: Activity?,
    private val resolver: ContentResolver?,
    private val drop: MutableState<(List<UriFile>) -> Unit>,
) : DragAndDropTarget {
    override fun onEntered(event: DragAndDropEvent) {
        hover.value(true)
    }

    override fun onEnded(event: DragAndDropEvent) {
        hover.value(false)
    }

    override fun onExited(event: DragAndDropEvent) {
        hover.value(false)
    }

    /**
     * Returns true only when at least one clip item carried a URI. A drop with no clip data, or
     * with only items that have no URI, returns false and calls nothing. Hover is cleared first so
     * the UI resets even when the drop is rejected.
     */
    override fun onDrop(event: DragAndDropEvent): Boolean {
        hover.value(false)
        val dnd = event.toAndroidDragEvent()
        // ask for access to the dropped content URIs
        if (activity != null) {
            // The grant is requested before the clip is read so the URIs can be opened afterwards.
            // With a non-Activity context this step is skipped.
            activity.requestDragAndDropPermissions(dnd)
        }
        val clip = dnd.clipData ?: return false
        // Items without a URI, such as plain text, are dropped here by mapNotNull.
        val uris = (0 until clip.itemCount).mapNotNull { i -> clip.getItemAt(i).uri }
        return uris.map { uri -> UriFile(resolver!!, uri) }
            .takeIf { files -> files.any() }
            ?.let { files ->
                drop.value(files)
                true
            } ?: false
    }
}

/**
 * Accepts files dragged onto this element from another app: [onHover] tells whether a drag is over
 * it, [onDrop] gets the dropped content URIs.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.fileDropTarget(onHover: (Boolean) -> Unit, onDrop: (List<Uri>) -> Unit): Modifier = composed {
    val ctx = LocalContext.current
    // The apply block runs on every recomposition, and the target holds this state object rather
    // than the lambda, so it always calls the latest onHover.
    val hover = remember { mutableStateOf(onHover) }.apply { value = onHover }
    val drop = remember { mutableStateOf<(List<UriFile>) -> Unit>({}) }.apply { value = { files -> onDrop(files.map { it.uri }) } }
    // Keyed on the context only, because callback changes arrive through the state holders rather
    // than by rebuilding the target.
    val target = remember(ctx) { androidFileDropTarget(hover, ctx as? Activity, ctx.contentResolver, drop) }
    // Every drag session is accepted here; onDrop decides whether anything usable arrived.
    dragAndDropTarget(
        shouldStartDragAndDrop = { true },
        target = target,
    )
}
