/*
 * Wraps a block with text selection disabled around ChatViewLambda35, which receives the incoming
 * modifier together with f0, f1 and f2.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.text.selection.SimpleLayoutKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Modifier

class ChatViewLambda24(
    @JvmField val f0: Function0<*>,
    @JvmField val f1: Long,
    @JvmField val f2: Boolean?,
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        val modifier = o as Modifier
        val impl = o1 as ComposerImpl
        var intValue = o2 as Int
        // If the caller left bits 2–3 empty, they are filled from the modifier: 4 when it changed,
        // 2 when it did not.
        if ((intValue and 6) == 0) {
            intValue = intValue or (if (impl.changed(modifier)) 4 else 2)
        }
        // A value such as 18 (modifier unchanged, bit 16 set) lets the composer skip the body.
        if (impl.shouldExecute(intValue and 1, (intValue and 0x13) != 18)) {
            SimpleLayoutKt.DisableSelection(
                Utils_jvmKt.rememberComposableLambda(977457120, ChatViewLambda35(modifier, f0, f1, f2), impl),
                impl,
                6,
            )
        } else {
            impl.skipToGroupEnd()
        }
        return Unit
    }
}
