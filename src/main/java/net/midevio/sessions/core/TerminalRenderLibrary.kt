// Library code (appcompat AppCompatDelegateImpl's action-mode callback, savedstate's
// SavedStateRegistryImpl, runtime-saveable's SaveableHolder saver, datatransport's SQLiteEventStore
// factory, compose's VelocityTracker1D and WorkManager migrations) that the decompiler merged into
// TerminalRender.Run. It reaches those libraries' private and internal members, so it stays out of
// the build; the project's part of Run stays in TerminalRender.kt.
package net.midevio.sessions.core

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.SparseIntArray
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatDelegateImpl
import androidx.appcompat.app.`AppCompatDelegateImpl$7`
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuWrapperICS
import androidx.collection.LruCache
import androidx.collection.SimpleArrayMap
import androidx.compose.runtime.`Pending$keyMap$2`
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.savedstate.internal.SavedStateRegistryImpl
import androidx.savedstate.read
import androidx.work.impl.AutoMigration_14_15
import androidx.work.impl.AutoMigration_19_20
import com.google.android.datatransport.runtime.dagger.internal.Factory
import com.google.android.datatransport.runtime.scheduling.persistence.AutoValue_EventStoreConfig
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.crypto.tink.`Registry$1`
import net.midevio.kit.core.VoiceCrypto
import okhttp3.Dispatcher
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.Collections
import java.util.WeakHashMap
import javax.inject.Provider

/**
 * Holds only the nested Run class; the object keeps no state of its own.
 */
object TerminalRenderLibrary {

    /**
     * Run keeps two untyped fields, pieces and cur, and each constructor fills them with a
     * different pairing. Every method casts the fields back to the types it needs, so a method
     * works only on an instance whose fields hold those types; otherwise the cast throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    class Run : Saver<Any?, Any>, Factory<Any> {
        /**
         * The registry goes into pieces, and also into a VoiceCrypto.Sealed as its payload, which
         * goes into cur. performRestore and performSave read the registry back from pieces.
         */
        constructor(registry: SavedStateRegistryImpl) {
            pieces = registry
            val sealed = VoiceCrypto.Sealed()
            sealed.payload = registry
            cur = sealed
        }
        /**
         * kind picks what fills the fields. With 3 they get two separate VelocityTracker1D
         * instances, with 6 a migration and an LRU cache of 16 entries, with 10 two independent
         * synchronized weak-keyed maps, and with 11 an empty SparseIntArray and the
         * GoogleApiAvailability instance. Any other value sets only pieces, to an empty list, and
         * leaves cur as its declaration sets it.
         */
        constructor(kind: Int) {
            when (kind) {
                3 -> {
                    pieces = VelocityTracker1D(0)
                    cur = VelocityTracker1D(0)
                }
                6 -> {
                    pieces = AutoMigration_19_20(4)
                    cur = LruCache<Any, Any>(16)
                }
                10 -> {
                    pieces = Collections.synchronizedMap(WeakHashMap<Any, Any>())
                    cur = Collections.synchronizedMap(WeakHashMap<Any, Any>())
                }
                11 -> {
                    val availability = GoogleApiAvailability.getInstance()
                    pieces = SparseIntArray()
                    cur = availability
                }
                else -> pieces = ArrayList<Any?>()
            }
        }
        /**
         * This is the pairing the action-mode methods need: cur is the delegate whose action-mode
         * views they update, and pieces supplies the wrapped callback, the wrapper lookup, the
         * menu cache and the context.
         */
        constructor(cur: AppCompatDelegateImpl, pieces: Dispatcher) {
            this.cur = cur
            this.pieces = pieces
        }
        /**
         * Each call builds a new SQLiteEventStore from a fresh migration and registry object, the
         * default store config, a schema manager pulled from the provider in pieces, and cur
         * passed on as the package-name provider.
         */
        override fun get(): Any {
            val migration = AutoMigration_14_15(9)
            val registry = `Registry$1`()
            val schemaManager = (pieces as Provider<*>).get()
            val packageName = cur as Provider<String>
            return SQLiteEventStore(
                migration,
                registry,
                AutoValue_EventStoreConfig.DEFAULT,
                schemaManager as SchemaManager,
                packageName,
            )
        }
        /**
         * The order of steps matters: the wrapped callback hears of the end first, then a popup
         * show still posted to the decor view is removed, then the bar fades out.
         */
        fun onDestroyActionMode(mode: ActionMode) {
            val dispatcher = pieces as Dispatcher
            (dispatcher.executorServiceOrNull as android.view.ActionMode.Callback)
                .onDestroyActionMode(dispatcher.getActionModeWrapper(mode))
            val delegate = cur as AppCompatDelegateImpl
            if (delegate.mActionModePopup != null) {
                delegate.mWindow.decorView.removeCallbacks(delegate.mShowActionModePopup)
            }
            if (delegate.mActionModeView != null) {
                // Any running fade is cancelled before a new fade to alpha 0 starts. The new one
                // is stored in mFadeAnim so that a later call can cancel it in turn.
                delegate.mFadeAnim?.cancel()
                val animator = ViewCompat.animate(delegate.mActionModeView)
                animator.alpha(0.0f)
                delegate.mFadeAnim = animator
                animator.setListener(`AppCompatDelegateImpl$7`(2, this))
            }
            // The mode is dropped whether or not a view was shown, and insets on the sub-decor are
            // then requested again.
            delegate.mActionMode = null
            ViewCompat.requestApplyInsets(delegate.mSubDecor)
        }

        fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            ViewCompat.requestApplyInsets((cur as AppCompatDelegateImpl).mSubDecor)
            val dispatcher = pieces as Dispatcher
            val callback = dispatcher.executorServiceOrNull as android.view.ActionMode.Callback
            val actionModeWrapper = dispatcher.getActionModeWrapper(mode)
            // Each framework Menu is wrapped once and cached, so repeated prepare calls hand the
            // callback the same wrapper. Only the first call for a menu creates one, using the
            // context taken from readyAsyncCalls.
            val menus = dispatcher.runningSyncCalls as SimpleArrayMap<Menu, Menu>
            var wrapped = menus[menu]
            if (wrapped == null) {
                wrapped = MenuWrapperICS(dispatcher.readyAsyncCalls as Context, menu as MenuBuilder)
                menus.put(menu, wrapped)
            }
            return callback.onPrepareActionMode(actionModeWrapper, wrapped)
        }

        /**
         * Attaches the registry if it is not yet attached, then throws on a call made too late or
         * on a second restore. A null bundle, or one without the key, leaves restoredState null
         * but still marks the registry restored.
         */
        fun performRestore(bundle: Bundle?) {
            val registry = pieces as SavedStateRegistryImpl
            val owner = registry.owner
            if (!registry.attached) {
                registry.performAttach()
            }
            // For example, an owner in CREATED passes this check, while an owner in RESUMED throws
            // IllegalStateException naming that state.
            check(owner.lifecycle.state < Lifecycle.State.STARTED) {
                "performRestore cannot be called when owner is " + owner.lifecycle.state
            }
            if (registry.isRestored) {
                throw IllegalStateException("SavedStateRegistry was already restored.")
            }
            registry.restoredState =
                if (bundle != null && bundle.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key")) {
                    bundle.read { getSavedState("androidx.lifecycle.BundlableSavedStateRegistry.key") }
                } else {
                    null
                }
            registry.isRestored = true
        }

        /**
         * Restored state still held is copied first and each provider's fresh bundle after it, so
         * a provider's key overwrites an equal key from restoredState. The lock is held while
         * keyToProviders is iterated.
         */
        fun performSave(bundle: Bundle) {
            val registry = pieces as SavedStateRegistryImpl
            val state = bundleOf()
            registry.restoredState?.let { state.putAll(it) }
            synchronized(registry.lock) {
                for ((key, provider) in registry.keyToProviders) {
                    state.putBundle(key, provider.saveState())
                }
            }
            // An empty result writes nothing, so the caller's bundle then has no entry under the
            // key.
            if (!state.isEmpty) {
                bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", state)
            }
        }

        /**
         * pieces is the FileChannel and cur its FileLock; the lock is released before the channel
         * closes. An IOException from either step is logged and dropped, and if release throws,
         * close is skipped.
         */
        fun releaseAndClose() {
            try {
                (cur as FileLock).release()
                (pieces as FileChannel).close()
            } catch (e: IOException) {
                Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
            }
        }

        /**
         * Both Saver methods delegate to the fields: restore calls the one-argument function in
         * cur, and save calls the two-argument function in pieces with the holder first.
         */
        override fun restore(value: Any): Any? = (cur as (Any?) -> Any?).invoke(value)

        override fun SaveableHolder.save(value: Any?): Any? =
            (pieces as (Any?, Any?) -> Any?).invoke(this, value)
    }
}
