/*
 * DrawResult lets one class serve many unrelated callback and factory roles. It keeps a numeric
 * classId and one untyped block, both set by the constructor chosen. Each method casts block to
 * the type its role needs, and some methods branch on classId, so a method works only on an
 * instance built for that role. The roles include a depth-sorted node set, per-dimension spring
 * specs, a long list, Parcel encoding, soft-keyboard show and hide, ripple colour resolution,
 * dialog and fingerprint observers, and a latch released on task completion.
 */
package androidx.compose.ui.draw

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.biometric.FingerprintDialogFragment
import androidx.collection.MutableLongList
import androidx.collection.internal.throwIndexOutOfBoundsException
import androidx.compose.animation.FlingCalculator
import androidx.compose.animation.platformFlingScrollFriction
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.Animations
import androidx.compose.animation.core.FloatAnimationSpec
import androidx.compose.animation.core.FloatSpringSpec
import androidx.compose.foundation.lazy.layout.LazyLayoutBeyondBoundsInfo
import androidx.compose.material3.DelegatingThemeAwareRippleNode
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.RippleConfiguration
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.internal.throwIllegalStateException
import androidx.compose.ui.node.DepthComparator
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.TreeSet
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.core.app.`ActivityCompat$$ExternalSyntheticLambda0`
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.AtomicReference
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.impl.AutoMigration_14_15
import androidx.work.impl.utils.NetworkRequest28
import com.google.android.datatransport.runtime.backends.CreationContextFactory
import com.google.android.datatransport.runtime.dagger.internal.Factory
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.crypto.tink.`Registry$1`
import com.google.mlkit.common.model.RemoteModelManager
import java.util.concurrent.CountDownLatch
import javax.inject.Provider

/**
 * Every member reads block through an unchecked cast, so calling a method on an instance built for
 * another role throws ClassCastException.
 */
class DrawResult(val classId: Int, var block: Any?) :
    MenuBuilder.Callback, Observer<Any?>, Animations, ColorProducer, Factory<Any?>, OnCompleteListener<Any?> {

    /**
     * The flag is ignored, and block starts null.
     */
    constructor(classId: Int, empty: Boolean) : this(classId, null)

    /**
     * Each registration's zzb is stored under that registration's zza. An empty set leaves the map
     * empty.
     */
    constructor(set: Set<*>) : this(1, null) {
        this.block = HashMap<Any?, Any?>()
        for (registration in set as Set<RemoteModelManager.RemoteModelManagerRegistration>) {
            (this.block as HashMap<Any?, Any?>).put(
                registration.zza,
                registration.zzb
            )
        }
    }

    /**
     * The classId 7 instance holds a FlingCalculator built with the platform scroll friction and
     * the given density.
     */
    constructor(density: Density) : this(7, FlingCalculator(platformFlingScrollFriction, density))

    /**
     * Kind 18 holds a TreeSet ordered by DepthComparator, and add, remove and toString depend on
     * it. Kind 23 holds an accessibility provider wrapping this object. Any other kind gets an
     * empty MutableVector with room for 16 intervals.
     */
    constructor(kind: Int) : this(kind, null) {
        this.block = when (kind) {
            18 -> TreeSet<LayoutNode>(DepthComparator)
            23 -> AccessibilityNodeProviderCompat.AccessibilityNodeProviderApi26(this)
            else -> MutableVector<LazyLayoutBeyondBoundsInfo.Interval>(arrayOfNulls(16))
        }
    }

    /**
     * A null array yields an empty list with capacity 16. Otherwise the values are copied, so
     * later changes to the caller's array do not reach the list.
     */
    constructor(array: LongArray?) : this(17, null) {
        this.block = array?.let { values ->
            val elements = values.copyOf()
            val mutableLongList = MutableLongList(elements.size)
            // The list is new, so size is 0 and the copy is appended at index 0.
            val size = mutableLongList._size
            if (size < 0) {
                throwIndexOutOfBoundsException("")
            }
            // Append the copied values at the end, growing the backing array when needed.
            if (elements.size != 0) {
                // For elements [5, 7]: i2 is 2 and the content size is 2, so nothing grows; both
                // values land at 0..1 and _size becomes 2.
                val i2 = elements.size + size
                val content = mutableLongList.content
                if (content.size < i2) {
                    // The array grows to at least 1.5 times its size; with 4 slots and 7 needed,
                    // the new length is max(7, 6) = 7.
                    val copyOf = content.copyOf(Math.max(i2, content.size * 3 / 2))
                    mutableLongList.content = copyOf
                }
                val longArray = mutableLongList.content
                val size2: Int = mutableLongList._size
                // The existing tail is shifted right only when inserting before the end; size was
                // read just above, so here the two sizes match.
                if (size != size2) {
                    longArray.copyInto(longArray, i2, size, size2)
                }
                elements.copyInto(longArray, size, 0, elements.size)
                mutableLongList._size = elements.size + mutableLongList._size
            }
            mutableLongList
        } ?: MutableLongList(16)
    }

    /**
     * One FloatSpringSpec is built per vector dimension, each sharing the damping and stiffness
     * but using that dimension's component as its third argument.
     */
    constructor(vector: AnimationVector, dampingRatio: Float, stiffness: Float) :
        this(8, null) {
        val numDimensions = vector.size
        val array = arrayOfNulls<FloatSpringSpec>(numDimensions)
        var i = 0
        while (i < numDimensions) {
            array[i] = FloatSpringSpec(dampingRatio, stiffness, vector.get(i))
            i++
        }
        this.block = array
    }

    /**
     * For classId 27, it builds a CreationContextFactory from the Context held in the
     * InstanceFactory. Every other classId expects block to be a Provider of Context and returns
     * that context's package name.
     */
    override fun get(): Any? {
        when (classId) {
            27 -> {
                val resource = (block as InstanceFactory<Any>).instance
                val eventEncoder = AutoMigration_14_15(9)
                val transportRuntime = `Registry$1`()
                val creationContextFactory =
                    CreationContextFactory(
                        resource as Context,
                        eventEncoder,
                        transportRuntime
                    )
                return creationContextFactory

            }

            else -> {
                val packageName = (block as Provider<out Context?>).get()!!.packageName
                if (packageName == null) {
                    throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                }
                return packageName
            }
        }
    }

    /**
     * For classId 8, it returns the spring spec for dimension index, which must be below the
     * vector size given at construction. Any other classId returns the single spec in block for
     * every index.
     */
    override fun get(index: Int): FloatAnimationSpec =
        when (classId) {
            8 -> {
                (block as Array<FloatSpringSpec>)[index]
            }

            else -> block as FloatAnimationSpec
        }

    /**
     * Both encode overloads append to the Parcel held in block, so calls must follow the order the
     * reader expects.
     */
    fun encode(b: Byte) {
        (block as Parcel).writeByte(b)
    }

    fun encode(f: Float) {
        (block as Parcel).writeFloat(f)
    }

    /**
     * The node must be attached. Otherwise throwIllegalStateException is called, and the set is
     * left unchanged.
     */
    fun add(node: LayoutNode) {
        if (!node.isAttached) {
            throwIllegalStateException("DepthSortedSet.add called on an unattached node")
        }
        (block as TreeSet<LayoutNode>).add(node)
    }

    /**
     * No extra data is added, and the info object is left untouched.
     */
    fun addExtraDataToAccessibilityNodeInfo(
        virtualViewId: Int,
        info: AccessibilityNodeInfoCompat,
        extraDataKey: String,
        arguments: Bundle?
    ) {
    }

    /**
     * Returns null for every virtual view id, so no virtual node info is produced.
     */
    fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfoCompat? = null

    /**
     * For 12.sp, it writes byte 1 and then float 12. For an unspecified value, it writes byte 0
     * with no float after it.
     */
    fun encode__R2X_6o(value: Long) {
        // Unit tag: 0 = unspecified, 1 = sp, 2 = em; the value follows only for a specified unit.
        val type = TextUnit.getType_UIouoOA(value)
        val i =
            when {
                TextUnitType.equals_impl0(type, 0L) -> 0
                TextUnitType.equals_impl0(type, 4294967296L) -> 1
                TextUnitType.equals_impl0(type, 8589934592L) -> 2
                else -> 0
            }

        encode(i.toByte())
        if (!TextUnitType.equals_impl0(TextUnit.getType_UIouoOA(value), 0L)) {
            encode(TextUnit.getValue_impl(value))
        }
    }

    fun findFocus(virtualViewId: Int): AccessibilityNodeInfoCompat? = null

    /**
     * Does nothing when block is null. Otherwise it asks the input method manager to hide the
     * keyboard for the view's window token, with no flags.
     */
    fun hide() {
        val view = this.block as View? ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The colour is chosen in this order: the node's own colour, then the colour from the current
     * ripple configuration, then LocalContentColor. Each earlier source is skipped when it gives
     * the unspecified value.
     */
    override fun invoke_0d7_KjU(): Long {
        val node = block as DelegatingThemeAwareRippleNode
        val invoke_0d7_KjU = node.color.invoke_0d7_KjU()
        // 16L is the unspecified color
        if (invoke_0d7_KjU != 16L) {
            return invoke_0d7_KjU
        }
        val rippleConfiguration =
            node.currentValueOf(LocalRippleConfiguration) as RippleConfiguration?
        if (rippleConfiguration != null) {
            val color = rippleConfiguration.color
            if (color != 16L) {
                return color
            }
        }
        return (node.currentValueOf(LocalContentColor) as Color).value
    }

    /**
     * ClassId 6 updates a fingerprint dialog's help text. Other classIds treat value as a
     * LifecycleOwner for a DialogFragment.
     */
    override fun onChanged(value: Any?) {
        when (classId) {
            6 -> {
                val fingerprintDialogFragment = block as FingerprintDialogFragment
                val fingerprintDialogHandler: Handler = fingerprintDialogFragment.mHandler
                val runnable: Runnable =
                    fingerprintDialogFragment.mResetDialogRunnable
                // Removing the pending reset first means the message stays up for a full 2000 ms
                // after the latest change, instead of being cleared by an earlier post.
                fingerprintDialogHandler.removeCallbacks(runnable)
                val helpMessageView: TextView? =
                    fingerprintDialogFragment.mHelpMessageView
                helpMessageView?.text = value as CharSequence?
                fingerprintDialogHandler.postDelayed(
                    runnable,
                    2000L
                )
            }

            else -> {
                val lifecycleOwner = value as LifecycleOwner?
                val dialogFragmentFactory = block as DialogFragment
                // Attaches the view to the dialog when a non-null owner arrives while the fragment
                // shows as a dialog.
                if (lifecycleOwner != null && dialogFragmentFactory.mShowsDialog) {
                    // requireView throws if the fragment has no view yet. Nothing is set when the
                    // dialog is null.
                    val view = dialogFragmentFactory.requireView()
                    dialogFragmentFactory.dialog?.setContentView(view)
                }

            }
        }
    }

    /**
     * Counts the latch down once per completion, whether the task succeeded or failed, so a thread
     * awaiting the latch can resume.
     */
    override fun onComplete(task: Task<Any?>) {
        (block as CountDownLatch).countDown()
    }

    /**
     * Reports the item as unhandled: it returns false whether or not the ActionMenuView has a
     * click listener.
     */
    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        val onMenuItemClickListener: ActionMenuView.OnMenuItemClickListener =
            (block as ActionMenuView).mOnMenuItemClickListener
                ?: return false
        val mDelegate: Any =
            (onMenuItemClickListener as AtomicReference).base!!
        val toolbar = mDelegate as Toolbar
        return false
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
    }

    /**
     * Handles no action and returns false for any input.
     */
    fun performAction(action: Int, extra: Int, bundle: Bundle?): Boolean = false

    /**
     * Same attachment precondition as add. It returns true only if the node was in the set.
     */
    fun remove(node: LayoutNode): Boolean {
        if (!node.isAttached) {
            throwIllegalStateException("DepthSortedSet.remove called on an unattached node")
        }
        return (block as TreeSet<LayoutNode>).remove(node)
    }

    /**
     * Does nothing when block is null. An edit-mode or text-editor view takes focus itself;
     * otherwise the focused view under the root is used, falling back to the root's content view.
     */
    fun show() {
        val view = block as View? ?: return

        view.let {
            val targetView = (if (it.isInEditMode || it.onCheckIsTextEditor()) {
                it.requestFocus()
                it
            } else {
                view.rootView.findFocus()
            }) ?: view.rootView.findViewById<View>(android.R.id.content)
            // The lambda is posted to the target's queue, not run at once, and only while the
            // target's window has focus.
            if (targetView != null && targetView.hasWindowFocus()) {
                targetView.post(
                    `ActivityCompat$$ExternalSyntheticLambda0`(
                        8,
                        targetView
                    )
                )
            }

        }
    }

    /**
     * Only kind 18 prints the set's contents in depth order. Other roles use the default Object
     * text.
     */
    override fun toString(): String =
        when (classId) {
            18 -> (block as TreeSet<Any?>).toString()
            else -> super.toString()
        }
}
