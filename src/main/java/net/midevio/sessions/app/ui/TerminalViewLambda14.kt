/*
 * Packs one of four composable calls behind a single Function2 that takes a composer and a change
 * value: TerminalHeader, OpenWithPiv, ChatThread or PersonSheet. Each constructor writes a fixed
 * variant and spreads its arguments over the shared fields, whose names fit only the PersonSheet
 * case. invoke switches on variant, casts every field back to what its constructor stored, and
 * calls the target. It builds the flags it passes from the stored changed, not from the change
 * value it receives.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.SignRequest

class TerminalViewLambda14 : Function2<Any?, Any?, Any?> {
    /**
     * 0 means header, 1 PIV signing and 2 chat thread; 3 and any other value fall through to
     * PersonSheet.
     */
    val variant: Int
    /**
     * host, sessions, isPerson, onDoctor and onUnpair are loosely typed because each variant
     * stores something different in them. In variant 2, for example, host holds the text, sessions
     * the PrincipalApi and isPerson the PrincipalChat.
     */
    val host: Any
    val sessions: Any
    val isKeys: Boolean
    val onDoctor: Function<*>
    val isPerson: Any
    val onUnpair: Function<*>
    val changed: Int

    constructor(
        title: String,
        subtitle: String,
        flag: Boolean,
        onClick: () -> Unit,
        onLongClick: () -> Unit,
        content: Function2<Any?, Any?, Any?>,
        changed: Int,
    ) {
        variant = 0
        host = title
        sessions = subtitle
        isKeys = flag
        onDoctor = onClick
        isPerson = onLongClick
        onUnpair = content
        this.changed = changed
    }

    constructor(
        host: AppHost,
        sessions: SessionsApi,
        isKeys: Boolean,
        isPerson: Person,
        onUnpair: Function1<Any?, Unit>,
        onDoctor: () -> Unit,
        changed: Int,
    ) {
        // In this constructor every argument lands in the field of the same name, and invoke reads
        // them back the same way in its final branch.
        variant = 3
        this.host = host
        this.sessions = sessions
        this.isKeys = isKeys
        this.isPerson = isPerson
        this.onUnpair = onUnpair
        this.onDoctor = onDoctor
        this.changed = changed
    }

    constructor(
        api: PrincipalApi,
        chat: PrincipalChat,
        text: String,
        flag: Boolean,
        onBack: () -> Unit,
        content: Function2<Any?, Any?, Any?>,
        changed: Int,
    ) {
        variant = 2
        sessions = api
        isPerson = chat
        host = text
        isKeys = flag
        onDoctor = onBack
        onUnpair = content
        this.changed = changed
    }

    constructor(
        request: SignRequest,
        key: AndroidYubiKey,
        flag: Boolean,
        content: Function2<Any?, Any?, Any?>,
        action: Function5<Any?, Any?, Any?, Any?, Any?, Any?>,
        onResult: Function1<Any?, Unit>,
        changed: Int,
    ) {
        variant = 1
        host = request
        sessions = key
        isKeys = flag
        onUnpair = content
        // In variant 1, onDoctor holds the five-argument action and isPerson the result callback,
        // and the variant 1 branch of invoke reads them back in that same crossed order.
        onDoctor = action
        isPerson = onResult
        this.changed = changed
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        when (variant) {
            0 -> {
                val title = host as String
                val subtitle = sessions as String
                val onClick = onDoctor as () -> Unit
                val onLongClick = isPerson as () -> Unit
                val content = onUnpair as Function2<Any?, Any?, Any?>
                val composer = composerArg as ComposerImpl
                // Setting bit 1 forces the callee to recompose rather than skip;
                // updateChangedFlags then adjusts the remaining stored bits before they are passed
                // on.
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                TerminalHeader(title, subtitle, isKeys, onClick, onLongClick, content, composer, updatedFlags)
            }
            1 -> {
                val request = host as SignRequest
                val key = sessions as AndroidYubiKey
                val content = onUnpair as Function2<Any?, Any?, Any?>
                val action = onDoctor as Function5<Any?, Any?, Any?, Any?, Any?, Any?>
                val onResult = isPerson as Function1<Any?, Unit>
                val composer = composerArg as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                OpenWithPiv(request, key, isKeys, content, action, onResult, composer, updatedFlags)
            }
            2 -> {
                val api = sessions as PrincipalApi
                val chat = isPerson as PrincipalChat
                val text = host as String
                val onBack = onDoctor as () -> Unit
                val content = onUnpair as Function2<Any?, Any?, Any?>
                val composer = composerArg as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ChatThread(api, chat, text, isKeys, onBack, content, composer, updatedFlags)
            }
            else -> {
                val appHost = host as AppHost
                val api = sessions as SessionsApi
                val person = isPerson as Person
                val onUnpairAction = onUnpair as Function1<Any?, Unit>
                val onDoctorAction = onDoctor as () -> Unit
                val composer = composerArg as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                PersonSheet(appHost, api, isKeys, person, onUnpairAction, onDoctorAction, composer, updatedFlags)
            }
        }
        // Every branch ends here, so the Function2 result is always Unit.
        return Unit
    }
}
