package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class RecordingsGlyphContent(val count: Int, changed: Int, val tint: Color) {
    @Composable
    operator fun invoke() {
        // RecordingsGlyph takes tint before its size; the captured `changed` flags are not used.
        RecordingsGlyph(tint, count.dp)
    }
}
