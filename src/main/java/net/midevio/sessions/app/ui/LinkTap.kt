package net.midevio.sessions.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.UriHandler

/** Collects [open] into a URI handler that fires only while the text is not in selection. */
class LinkTap(val open: (String) -> Unit) {
    var selecting = false
    val handler: UriHandler = object :
        UriHandler {
        override fun openUri(uri: String) {
            if (!selecting) open(uri)
        }
    }

    /**
     * Watches each gesture without consuming it: moving past touch slop, or holding a touch past
     * the long-press timeout, marks it as a selection so the link handler stays idle.
     */
    fun observe(modifier: Modifier = Modifier): Modifier = modifier.pointerInput(this) {
        awaitEachGesture {
            val down=awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull{it.pressed} ?: return@awaitEachGesture
            // Each new press starts out as a tap, so one drag does not mute later link taps.
            selecting=false
            val mouse=down.type==PointerType.Mouse
            // Initial pass sees events before the text consumes them. A mouse gets an hour-long
            // wait, so holding its button never counts as a long press. Once selecting is set, the
            // short timeout is no longer needed.
            var ev=withTimeoutOrNull(if(!mouse&&!selecting) viewConfiguration.longPressTimeoutMillis else 3_600_000L){awaitPointerEvent(PointerEventPass.Initial)}
            while(true){
                if(ev!=null){
                    // The tracked pointer left the event, so stop watching this gesture.
                    val c=ev.changes.firstOrNull{it.id==down.id} ?: break
                    if((c.position-down.position).getDistance()>viewConfiguration.touchSlop) selecting=true
                    if(!c.pressed) break
                } else {
                    // The long-press timeout ran out with the pointer still down, so treat the
                    // press as a selection.
                    selecting=true
                }
                ev=withTimeoutOrNull(if(!mouse&&!selecting) viewConfiguration.longPressTimeoutMillis else 3_600_000L){awaitPointerEvent(PointerEventPass.Initial)}
            }
        }
    }
}
