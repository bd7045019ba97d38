/*
 * Runs the cleanup for a composable's disposable effect. An integer kind, fixed at construction,
 * picks the release step, and the untyped target is cast to the type that kind expects, so a
 * mismatched pair throws ClassCastException only when dispose runs. Kinds 0 through 14 each have
 * their own branch, and any other value treats the target as a FocusFlag.
 */
package net.midevio.sessions.app.ui

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.compose.animation.core.Transition
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.text.selection.SelectionManager
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.DisposableSaveableStateRegistry
import androidx.compose.ui.window.DialogWrapper
import androidx.compose.ui.window.PopupLayout
import androidx.lifecycle.ViewModelKt
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.core.RescueRelay

/**
 * Disposes one of several effect targets; [kind] selects how [target] is released.
 */
internal class ChatDisposer(
    private val kind: Int,
    private val target: Any,
) : DisposableEffectResult {
    override fun dispose() {
        when (kind) {
            // Clear the pending open-chat request if it still names this session.
            0 -> if (Shortcuts.openChat.value == target as String) Shortcuts.openChat.value = null
            // The safe call turns a null launcher into null, which reaches the elvis and throws; a
            // present launcher returns Unit from unregister, so no throw happens.
            1 -> (target as ActivityResultLauncherHolder).launcher?.unregister()
                ?: throw IllegalStateException("Launcher has not been initialized")
            // Cancels every cancellable registered on the callback, not just the first.
            2 -> for (c in (target as OnBackPressedCallback).cancellables) c.cancel()
            3 -> (target as Transition<*>).onTransitionEnd()
            4 -> (target as LazyLayoutItemContentFactory.CachedItemContent)._content = null
            5 -> (target as LazyLayoutPrefetchState).prefetchHandleProvider = null
            6 -> (target as LazyLayoutPinnableItem).isDisposed = true
            7 -> (target as TextFieldSelectionManager).hideSelectionToolbar()
            // The selection is released before focus is cleared.
            8 -> with(target as SelectionManager) {
                onRelease()
                hasFocus = false
            }
            9 -> (target as DisposableSaveableStateRegistry).onDispose.invoke()
            // The dialog is dismissed before its layout's composition is disposed.
            10 -> (target as DialogWrapper).run {
                dismiss()
                dialogLayout.disposeComposition()
            }
            11 -> (target as PopupLayout).run {
                disposeComposition()
                ViewModelKt.set(this, null)
                // The view is removed at once rather than queued, after its composition is
                // disposed and the value set through ViewModelKt is cleared.
                windowManager.removeViewImmediate(this)
            }
            12 -> ComposerDrop.targets.remove(target as ComposerDrop.Target)
            // The relay's session is cleared only when NoPreview.current() returns null.
            13 -> if (NoPreview.current() == null) (target as RescueRelay).session = null
            // A null target is skipped by the safe call; otherwise watching is turned off.
            14 -> (target as AndroidYubiKey?)?.watch(false)
            else -> (target as FocusFlag).let { f ->
                if (f.on) {
                    // The count drops only while the flag is on, so a second dispose of the same
                    // flag changes nothing.
                    f.on = false
                    // The count is updated under a lock on NoPreview and clamped at zero, so 3
                    // becomes 2 and 0 stays 0.
                    synchronized(NoPreview) { NoPreview.focused = (NoPreview.focused - 1).let { n -> if (n < 0) 0 else n } }
                }
            }
        }
    }
}
