package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class NavKeysContent(changed: Int, val bareNmOwnsArrows: Boolean, val windowFocused: Boolean) :
    (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any {
        // p1 supplies the Composer and p2 is not read. The flags are always updateChangedFlags(1).
        NavKeys(bareNmOwnsArrows, windowFocused, p1 as Composer, updateChangedFlags(1))
        return Unit
    }
}
