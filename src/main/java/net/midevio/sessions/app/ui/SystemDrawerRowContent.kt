package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class SystemDrawerRowContent(
    val compact: Boolean,
    val open: Boolean,
    val onClick: () -> Unit,
    changed: Int,
) : (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any {
        // p1 supplies the Composer and p2 is not read. The flags are always updateChangedFlags(1),
        // whatever value was given for changed.
        SystemDrawerRow(compact, open, onClick, p1 as Composer, updateChangedFlags(1))
        return Unit
    }
}
