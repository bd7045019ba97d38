package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color

class RecordingsGlyphContent(val count: Int, changed: Int, val tint: Color) :
    (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any {
        // RecordingsGlyph takes tint before count, and the flags passed on are always
        // updateChangedFlags(49).
        RecordingsGlyph(tint, count, p1 as Composer, updateChangedFlags(49))
        return Unit
    }
}
