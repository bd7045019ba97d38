/*
 * Packs a deferred composable call into an object that can be invoked later. One constructor
 * records an ImeAction value and content for ForceImeAction, and the other records a SessionEntry
 * for HarnessTag. invoke picks which call to make from classId. The file-level suppression lets
 * this code reach members that would otherwise not be visible.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.ImeAction
import net.midevio.sessions.core.SessionEntry

/**
 * Recompose callbacks that re-run `ForceImeAction` (classId 0) or `HarnessTag` (classId 1)
 * with the captured arguments.
 */
internal class PlatformUiLambda2 {
    private val payload: Any?
    private val flags: Int
    private val classId: Int

    /**
     * dummy exists only to give this constructor a signature distinct from the other one; it is
     * never stored.
     */
    constructor(flags: Int, @Suppress("UNUSED_PARAMETER") dummy: Int, content: @Composable () -> Unit) {
        this.classId = 0
        this.flags = flags
        this.payload = content
    }

    /**
     * flags is stored here but invoke never reads it for this case.
     */
    constructor(onRequest: SessionEntry, flags: Int) {
        this.classId = 1
        this.payload = onRequest
        this.flags = flags
    }

    /** Composes the captured call again. */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (this.classId) {
            0 -> {
                val content = this.payload as @Composable () -> Unit
                // flags holds the ImeAction's value.
                ForceImeAction(
                    ImeAction(flags),
                    content,
                )
            }

            else -> {
                // Any classId other than 0 takes this branch, so payload must hold a SessionEntry.
                val it = this.payload as SessionEntry
                HarnessTag(
                    it,
                )
            }
        }
    }
}
