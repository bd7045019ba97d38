/*
 * Each instance is a single-argument function whose behaviour is fixed by `classId` when it is
 * built. A call casts its argument to the type that branch expects, then either returns a derived
 * key or label, or does a side effect and returns Unit. The side effects are setting a semantics
 * description, drawing into a DrawScope, opening a URL, or updating the shortcut help query. Ids
 * outside 0 to 28 fall to the else branch, which reads a LocalRecording id the same way as id 18.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import java.util.Locale
import net.midevio.kit.core.KeyConventions
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.PendingChat
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.Note
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueTask
import net.midevio.sessions.core.SessionEntry

/**
 * `classId` selects which of the merged single-argument lambdas runs.
 */
class ListPaneMapper(val classId: Int) : (Any) -> Any? {
    /**
     * Passing an argument of the wrong type for the chosen id throws ClassCastException.
     */
    override fun invoke(p1: Any): Any? {
        return when (classId) {
            0 -> (p1 as SessionEntry).name
            1 -> {
                p1 as Offset
                Unit
            }
            2 -> {
                val url = p1 as String
                // Platform.install must have set Platform.current before this branch runs,
                // otherwise the call throws instead of opening the URL.
                val app = Platform.current ?: throw IllegalStateException("Platform.install() not called")
                app.openUrl(url)
                Unit
            }
            // A pending chat with id 7 gives the key "p-7".
            3 -> "p-${(p1 as PendingChat).id}"
            // Chat messages keep their own id, while answered items get a "q-" prefix, so id 3
            // becomes "q-3". Any other type throws on the cast.
            4 -> if (p1 is ChatMessage) p1.id else "q-${(p1 as AnsweredQuestions.Answered).id}"
            5 -> {
                (p1 as SemanticsConfiguration).contentDescription = "Remove reaction"
                Unit
            }
            6 -> (p1 as Gate).id
            7 -> {
                with(p1 as DrawScope) {
                    // The gradient is transparent at both ends and full teal at the halfway point,
                    // so the ring fades out toward the seam. The radius is inset by half the 3dp
                    // stroke to keep the stroke inside the bounds: with a 48px minimum dimension
                    // at density 1, the radius is 22.5 and the stroke spans 21 to 24.
                    drawCircle(
                        brush = Brush.sweepGradient(
                            0f to Color.Transparent,
                            0.25f to Seq1.Teal.copy(alpha = 0.15f),
                            0.5f to Seq1.Teal,
                            0.75f to Seq1.Teal.copy(alpha = 0.15f),
                            1f to Color.Transparent,
                        ),
                        radius = size.minDimension / 2 - 1.5.dp.toPx(),
                        style = Stroke(width = 3.dp.toPx()),
                    )
                }
                Unit
            }
            8 -> {
                (p1 as SemanticsConfiguration).contentDescription = "Menu"
                Unit
            }
            9 -> {
                with(p1 as DrawScope) {
                    // Draws a 3dp-wide bar over the full height, placed at the default top-left
                    // origin, so it sits on the left edge.
                    drawRect(
                        color = Seq1.Teal.copy(alpha = 0.9f),
                        size = Size(3.dp.toPx(), size.height),
                    )
                }
                Unit
            }
            10 -> {
                (p1 as SemanticsConfiguration).contentDescription = KeyConventions.SHORTCUTS_SHEET.action
                Unit
            }
            11 -> {
                // Caps the query at 40 characters; shorter input is stored unchanged.
                Shortcuts.helpQuery.value = (p1 as String).take(40)
                Unit
            }
            12 -> (p1 as Note).id
            13 -> {
                (p1 as SemanticsConfiguration).contentDescription = "YubiKey PIN"
                Unit
            }
            // Locale.ROOT keeps the result independent of the device locale: "hello" becomes
            // "Hello", and an empty string comes back unchanged.
            14 -> (p1 as String).replaceFirstChar { it.uppercase(Locale.ROOT) }
            15 -> {
                // True when the drag carries any MIME type other than plain text or HTML.
                val description = (p1 as DragAndDropEvent).toAndroidDragEvent().clipDescription
                // A drag without a clip description yields an empty set, so the result is false.
                val mimeTypes = if (description == null) {
                    emptySet()
                } else {
                    buildSet(description.mimeTypeCount) {
                        for (i in 0 until description.mimeTypeCount) add(description.getMimeType(i))
                    }
                }
                // For example, {"text/plain", "image/png"} gives true, while {"text/plain"} or an
                // empty set gives false.
                mimeTypes.any { it != "text/plain" && it != "text/html" }
            }
            // The regex must define at least one capture group; an optional group that did not
            // take part in the match yields "".
            16 -> (p1 as MatchResult).groupValues[1]
            17 -> (p1 as Pair<*, *>).first as CharSequence
            18 -> (p1 as LocalRecording).id
            19 -> (p1 as ChatMessage).id
            20 -> (p1 as PrincipalChat).name
            21 -> {
                (p1 as SemanticsConfiguration).contentDescription = "QR code of your public key"
                Unit
            }
            22 -> {
                p1 as Int
                CardShape
                Unit
            }
            23 -> {
                val pair = p1 as Pair<*, *>
                "${pair.first} \u2192 ${pair.second}"
            }
            24 -> "pool-${(p1 as QueuePool).pool}"
            // Ids 25, 26 and 27 all build the same "task-" key from the task id.
            25 -> "task-${(p1 as QueueTask).id}"
            26 -> "task-${(p1 as QueueTask).id}"
            27 -> "task-${(p1 as QueueTask).id}"
            28 -> {
                (p1 as SemanticsConfiguration).contentDescription = "Waveform \u2014 drag to scrub"
                Unit
            }
            else -> (p1 as LocalRecording).id
        }
    }
}
