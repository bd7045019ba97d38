/*
 * Bundles either a TermComposer call or a ChatShell call into one Function2 run with a composer.
 * Variant 0, from the first constructor, gives TermComposer an input callback, a draft string and
 * a SessionsApi. Any other variant, chosen by whoever calls the second constructor, gives
 * ChatShell a host, a PrincipalApi and back and close callbacks. The field names follow the first
 * case, so for ChatShell mAiText holds the host, totalTokens the api and text the close callback.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.SessionsApi

class TerminalViewLambda18 : Function2<Any?, Any?, Any?> {
    val variant: Int
    val scope: () -> Unit
    val mAiText: Any
    val totalTokens: Any
    val subscribed: Boolean
    val text: Any
    val changed: Int

    constructor(
        scope: () -> Unit,
        mAiText: Function1<Any?, Unit>,
        totalTokens: String,
        subscribed: Boolean,
        text: SessionsApi,
        changed: Int,
    ) {
        variant = 0
        this.scope = scope
        this.mAiText = mAiText
        this.totalTokens = totalTokens
        this.subscribed = subscribed
        this.text = text
        this.changed = changed
    }

    constructor(
        host: AppHost,
        api: PrincipalApi,
        flag: Boolean,
        onBack: () -> Unit,
        onClose: () -> Unit,
        changed: Int,
        variant: Int,
    ) {
        // A caller passing 0 here would make invoke cast the AppHost to a Function1 and throw, so
        // this constructor needs a non-zero variant.
        this.variant = variant
        mAiText = host
        totalTokens = api
        subscribed = flag
        // scope holds the back callback in this case and the input-side callback in variant 0; it
        // is already typed, so invoke passes it on without a cast.
        scope = onBack
        text = onClose
        this.changed = changed
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        when (variant) {
            0 -> {
                val onInput = mAiText as Function1<Any?, Unit>
                val draft = totalTokens as String
                val api = text as SessionsApi
                val composer = composerArg as ComposerImpl
                // Setting bit 1 forces TermComposer to recompose instead of skipping;
                // updateChangedFlags adjusts the other stored bits.
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                TermComposer(scope, onInput, draft, subscribed, api, composer, updatedFlags)
            }
            1 -> {
                val host = mAiText as AppHost
                val api = totalTokens as PrincipalApi
                val onClose = text as () -> Unit
                val composer = composerArg as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ChatShell(host, api, subscribed, scope, onClose, composer, updatedFlags)
            }
            else -> {
                val host = mAiText as AppHost
                val api = totalTokens as PrincipalApi
                val onClose = text as () -> Unit
                val composer = composerArg as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ChatShell(host, api, subscribed, scope, onClose, composer, updatedFlags)
            }
        }
        return Unit
    }
}
