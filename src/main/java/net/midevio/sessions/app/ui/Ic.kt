/*
 * Builds each icon once, as a field of this object, by passing path-data text to one helper that
 * fills it on a 24-unit viewport drawn at 24dp. Complex outlines are made by joining several
 * subpaths in one string; a second helper writes the text for a full circle so it can be joined
 * the same way.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The app's icons. The art is missing, so each is a placeholder: one plain solid shape on a 24x24
 * grid, a different shape for each name. Icon() tints them, so the caller's tint gives the colour.
 */
object Ic {
    /**
     * The viewport and default size are both 24, so one path unit equals one dp. The black fill is
     * replaced by the tint wherever Icon draws the vector.
     */
    private fun shape(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(addPathNodes(path), fill = SolidColor(Color.Black))
            .build()

    /**
     * Two half-circle arcs from the left edge to the right and back. For example, circle(8f, 12f,
     * 5f) gives "M3.0,12.0 a5.0,5.0 0 1,0 10.0,0 a5.0,5.0 0 1,0 -10.0,0 Z".
     */
    private fun circle(cx: Float, cy: Float, r: Float) = "M${cx - r},$cy a$r,$r 0 1,0 ${2 * r},0 a$r,$r 0 1,0 ${-2 * r},0 Z"

    val Attach = shape("Attach", "M9,3 L15,3 L15,21 L9,21 Z")
    val Bell = shape("Bell", "M12,3 L19,18 L5,18 Z")
    val Camera = shape("Camera", "M3,7 L21,7 L21,19 L3,19 Z")
    val Chat = shape("Chat", "M3,4 L21,4 L21,16 L9,16 L4,21 L4,16 L3,16 Z")
    val Check = shape("Check", "M3,12 L6,9 L10,13 L18,5 L21,8 L10,19 Z")
    val Copy = shape("Copy", "M5,5 L15,5 L15,8 L19,8 L19,20 L9,20 L9,16 L5,16 Z")
    val Down = shape("Down", "M4,8 L20,8 L12,18 Z")
    val Expand = shape("Expand", "M3,3 L10,3 L3,10 Z M21,21 L14,21 L21,14 Z")
    val Failed = shape("Failed", "M12,2 L22,12 L12,22 L2,12 Z")
    val Filter = shape("Filter", "M3,4 L21,4 L14,13 L14,20 L10,20 L10,13 Z")
    val Gates = shape("Gates", "M4,3 L20,3 L20,21 L16,21 L16,7 L8,7 L8,21 L4,21 Z")
    /**
     * The circle text and the bar are joined with a space into one path, so they stay two separate
     * closed subpaths under the same fill.
     */
    val Key = shape("Key", circle(8f, 12f, 5f) + " M12,11 L22,11 L22,13 L12,13 Z")
    val Left = shape("Left", "M16,4 L16,20 L6,12 Z")
    val Link = shape("Link", "M3,10 L21,10 L21,14 L3,14 Z")
    val Login = shape("Login", "M3,10 L13,10 L13,5 L21,12 L13,19 L13,14 L3,14 Z")
    val Mail = shape("Mail", "M3,6 L21,6 L12,13 Z M3,9 L12,16 L21,9 L21,18 L3,18 Z")
    val Mic = shape("Mic", "M9,3 L15,3 L15,14 L9,14 Z M11,14 L13,14 L13,21 L11,21 Z")
    val Pause = shape("Pause", "M6,4 L10,4 L10,20 L6,20 Z M14,4 L18,4 L18,20 L14,20 Z")
    val People = shape("People", circle(12f, 8f, 4f) + " M4,21 L20,21 L16,13 L8,13 Z")
    val Play = shape("Play", "M7,4 L19,12 L7,20 Z")
    val Queues = shape("Queues", "M3,4 L21,4 L21,8 L3,8 Z M3,10 L21,10 L21,14 L3,14 Z M3,16 L21,16 L21,20 L3,20 Z")
    val Recover = shape("Recover", "M12,2 L21,7 L21,17 L12,22 L3,17 L3,7 Z")
    /**
     * A lone circle with radius 9 centred on 12,12, spanning 3 to 21 on both axes.
     */
    val Refresh = shape("Refresh", circle(12f, 12f, 9f))
    val Rocket = shape("Rocket", "M12,2 L17,9 L17,17 L20,21 L4,21 L7,17 L7,9 Z")
    val Terminal = shape("Terminal", "M3,5 L11,12 L3,19 L3,15 L7,12 L3,9 Z M12,17 L21,17 L21,20 L12,20 Z")
    val Trash = shape("Trash", "M4,4 L20,4 L20,7 L4,7 Z M6,8 L18,8 L17,21 L7,21 Z")
    val Up = shape("Up", "M4,16 L20,16 L12,6 Z")
    val X = shape("X", "M5,3 L12,10 L19,3 L21,5 L14,12 L21,19 L19,21 L12,14 L5,21 L3,19 L10,12 L3,5 Z")
    val Zap = shape("Zap", "M13,2 L5,13 L11,13 L9,22 L19,10 L13,10 Z")
}
