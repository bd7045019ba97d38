package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import net.midevio.sessions.core.SessionEntry

/**
 * Recompose callbacks that re-run `ForceImeAction` (classId 0) or `HarnessTag` (classId 1)
 * with the captured arguments.
 */
internal class PlatformUiLambda2 : Function2<Any?, Any?, Unit> {
    private val payload: Any?
    private val flags: Int
    /**
     * classId selects the body in invoke: 0 for the constructor taking a ComposableLambdaImpl, 1
     * for the one taking a SessionEntry.
     */
    private val classId: Int

    constructor(flags: Int, @Suppress("UNUSED_PARAMETER") dummy: Int, content: ComposableLambdaImpl) {
        this.classId = 0
        this.flags = flags
        this.payload = content
    }

    constructor(onRequest: SessionEntry, flags: Int) {
        this.classId = 1
        this.payload = onRequest
        this.flags = flags
    }

    /**
     * p1 must be a ComposerImpl and p2 an Int, or the casts below throw.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (this.classId) {
            0 -> {
                val content = this.payload as ComposableLambdaImpl
                val composer = p1 as ComposerImpl
                val param = p2 as Int
                val updatedChanged = AnchoredGroupPath.updateChangedFlags(55)
                `ForceImeAction-Z6wKD0s`(
                    flags,
                    content,
                    composer,
                    updatedChanged,
                )
            }

            else -> {
                val it = this.payload as SessionEntry
                val composer = p1 as ComposerImpl
                val param = p2 as Int
                // Bit 0 is set on a copy of the stored flags, so every re-run starts from the same
                // stored value.
                val resolvedChanged = AnchoredGroupPath.updateChangedFlags(flags or 1)
                HarnessTag(
                    it,
                    composer,
                    resolvedChanged,
                )
            }
        }
    }
}
