/*
 * Undoes registrations made by Compose effects when they leave composition. dispose casts the two
 * stored values by classId and then removes, decrements or unregisters. Each branch assumes
 * session and atPresent hold the exact types its casts name. A mismatched pair throws
 * ClassCastException at disposal time.
 */
package net.midevio.sessions.app.ui

import android.content.ComponentCallbacks
import android.content.Context
import android.view.View
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.Transition
import androidx.compose.foundation.layout.WindowInsetsHolder
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

/** Disposal work of several effects sharing one class; [classId] picks the one to run. */
class ChatBodyDispose(val classId: Int, val session: Any, val atPresent: Any) : DisposableEffectResult {
    override fun dispose() {
        when (classId) {
            // Removes the callback registered under this session key from the shared bySession
            // registry.
            0 -> ChatAtPresent.bySession.remove(session as String, atPresent as () -> Unit)
            1 -> (session as InfiniteTransition)._animations.remove(atPresent as InfiniteTransition.TransitionAnimationState<*, *>)
            2 -> (session as Transition<*>)._transitions.remove(atPresent as Transition<*>)
            // A deferred animation that never ran has null data, and then nothing is removed from
            // the parent transition.
            3 -> (atPresent as Transition<*>.DeferredAnimation<*, *>).let {
                it.data?.let { data -> (session as Transition<*>)._animations.remove(data.animation) }
            }
            4 -> (session as WindowInsetsHolder).let { holder ->
                holder.accessCount--
                // The last user of the holder detaches the insets listeners from the view.
                if (holder.accessCount == 0) {
                    // Passing null clears both the insets listener and the insets animation
                    // callback on the view.
                    ViewCompat.setOnApplyWindowInsetsListener(atPresent as View, null)
                    ViewCompat.setWindowInsetsAnimationCallback(atPresent, null)
                    atPresent.removeOnAttachStateChangeListener(holder.insetsListener)
                }
            }
            // Unlike the other branches this adds rather than removes: the key goes into the
            // holder's set of previously composed keys.
            5 -> (session as LazySaveableStateHolder).previouslyComposedKeys += atPresent
            6 -> (session as TextLinkScope).annotators.remove(atPresent as Function1<*, *>)
            // Branch 7 and the fallback do the same thing: callbacks are unregistered on the
            // application context, not on session itself.
            7 -> (session as Context).applicationContext.unregisterComponentCallbacks(atPresent as ComponentCallbacks)
            else -> (session as Context).applicationContext.unregisterComponentCallbacks(atPresent as ComponentCallbacks)
        }
    }

}
