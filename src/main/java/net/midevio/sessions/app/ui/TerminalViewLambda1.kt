package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.core.SignRequest

class TerminalViewLambda1 : Function2<Any?, Any?, Any?> {
    val variant: Int
    val first: Any
    val second: Any
    val flag: Boolean
    val action: Function<*>
    val secondAction: Function<*>
    val content: Function2<Any?, Any?, Any?>

    constructor(
        title: String,
        subtitle: String,
        flag: Boolean,
        onClick: () -> Unit,
        onLongClick: () -> Unit,
        content: Function2<Any?, Any?, Any?>,
    ) {
        // The header constructor always sets variant 0, which invoke reads as title, subtitle and
        // two click callbacks.
        variant = 0
        first = title
        second = subtitle
        this.flag = flag
        action = onClick
        secondAction = onLongClick
        this.content = content
    }

    constructor(
        request: SignRequest,
        key: AndroidYubiKey,
        flag: Boolean,
        content: Function2<Any?, Any?, Any?>,
        action: Function5<Any?, Any?, Any?, Any?, Any?, Any?>,
        onResult: Function1<Any?, Unit>,
        changed: Int,
        variant: Int,
    ) {
        // Any non-zero variant renders OpenWithYubiKey; here the caller picks the variant.
        this.variant = variant
        first = request
        second = key
        this.flag = flag
        this.content = content
        this.action = action
        secondAction = onResult
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        when (variant) {
            0 -> {
                val title = first as String
                val subtitle = second as String
                val onClick = action as () -> Unit
                val onLongClick = secondAction as () -> Unit
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // Runs when the force bit is set or the inputs are not all reported unchanged;
                // otherwise the group is skipped as a whole.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    TerminalHeader(title, subtitle, flag, onClick, onLongClick, content, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val request = first as SignRequest
                val key = second as AndroidYubiKey
                val signAction = action as Function5<Any?, Any?, Any?, Any?, Any?, Any?>
                val onResult = secondAction as Function1<Any?, Unit>
                val composer = composerArg as ComposerImpl
                // Only the force bit is passed, so OpenWithYubiKey always runs again.
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
                OpenWithYubiKey(request, key, flag, content, signAction, onResult, composer, updatedFlags)
            }
            else -> {
                val request = first as SignRequest
                val key = second as AndroidYubiKey
                val signAction = action as Function5<Any?, Any?, Any?, Any?, Any?, Any?>
                val onResult = secondAction as Function1<Any?, Unit>
                val composer = composerArg as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
                OpenWithYubiKey(request, key, flag, content, signAction, onResult, composer, updatedFlags)
            }
        }
        return Unit
    }
}
