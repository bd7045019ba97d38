/*
 * Implements three composable bodies behind one Function3 and picks one by classId on each invoke.
 * The three captured values are stored untyped in first, second and third and are cast back inside
 * each branch, so every classId expects its own argument kinds in a fixed order. Each branch takes
 * the Composer from p2 and the change mask from p3. It skips to the group end when the mask says
 * nothing changed, and otherwise emits Box, Column or Row nodes by hand before composing their
 * children.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.`Scale$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.BasicTextFieldKt
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusTraversalKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import net.midevio.kit.ui.QrCodeKt
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.TypeKt
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.ChatLogLambda0

/** Composable bodies of the list pane: the key columns, the first-run key card and the recovery key field. */
class ListPaneLambda38(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val classId: Int,
) : Function3<Any?, Any?, Any?, Any> {

    /**
     * Stores first = embKey, second = embInline and third = embModel with classId 2, which is the
     * order the else branch of invoke casts them back in; swapping the two states here would give
     * the field the wrong text source.
     */
    constructor(embKey: FocusRequester, embModel: MutableState<*>, embInline: MutableState<*>) :
        this(embKey, embInline, embModel, 2)

    /**
     * For every branch p2 must be the ComposerImpl and p3 the Int change mask; only classId 0
     * reads p1, as the BoxWithConstraints scope, and every path returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        // rememberedValue returns this sentinel for a slot that was never written, and the
        // remember blocks below compare against it by identity.
        val empty = Composer.Empty
        // Any classId other than 0 or 1 reaches the recovery field branch, not only the 2 set by
        // the secondary constructor.
        when (classId) {
            0 -> {
                // For classId 0, first is the multi-view list, second the sessions list and third
                // a state whose value must be a nullable String, or the casts in the KeyColumn
                // calls fail.
                val byMode = first as List<*>
                val embEntries = second as List<*>
                val embSavedName = third as MutableState<*>
                val embBox = p1 as BoxWithConstraintsScopeImpl
                val embC0 = p2 as ComposerImpl
                var embMask0 = p3 as Int
                // Bits 1 to 3 carry the box's change state; when the caller left them at zero, the
                // composer is asked directly and 4 is recorded if the box changed, 2 if it did
                // not.
                if ((embMask0 and 6) == 0) {
                    embMask0 = embMask0 or if (!embC0.changed(embBox)) 2 else 4
                }
                // The body is skipped only when mask and 0x13 equals 18, meaning bit 0 is clear
                // and bits 1 and 4 are set; for example, an unchanged box gives 2, and with bit 4
                // from the caller that makes 18, so the previous output is kept.
                if (embC0.shouldExecute(embMask0 and 1, (embMask0 and 0x13) != 18)) {
                    // Width is compared in dp: at 600 with a non-empty multi-view list the columns
                    // stack, but at 600 with an empty list, or at 1200, the row branch runs.
                    if (embBox.getMaxWidth_D9Ej5fM() < 900f && !byMode.isEmpty()) {
                        // Narrow: sessions over multi.
                        embC0.startReplaceGroup(1276287767)
                        // Node emission order: gather the measure policy, key hash, locals and
                        // modifier, start the node, then apply them before any child is composed.
                        val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, embC0, 0)
                        val compoundKeyHash = embC0.compoundKeyHash
                        val localMap = embC0.currentCompositionLocalScope()
                        val materialized = Modifier_jvmKt.materializeModifier(embC0, Modifier)
                        val constructor = ComposeUiNode.Constructor
                        // A new node is created only while inserting; on recomposition the node
                        // already at this position is reused, and the setters below update it.
                        embC0.startReusableNode()
                        if (embC0.inserting) {
                            embC0.createNode(constructor)
                        } else {
                            embC0.useNode()
                        }
                        AnchoredGroupPath.set_impl(embC0, columnPolicy, ComposeUiNode.SetMeasurePolicy)
                        AnchoredGroupPath.set_impl(embC0, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                        // The key hash is written only on insert or when the stored hash differs,
                        // which avoids a write on every recomposition.
                        if (embC0.inserting || embC0.rememberedValue() != compoundKeyHash) {
                            `Scale$$ExternalSyntheticOutline0`.m(compoundKeyHash, embC0, compoundKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(embC0, materialized, ComposeUiNode.SetModifier)
                        // Both columns get the same saved-name value, read during composition, so
                        // a change to that state recomposes both.
                        KeyColumn("SESSIONS", embEntries, 250, true, embSavedName.value as String?, embC0, 3462, 0)
                        SizeKt.Spacer(embC0, SizeKt.height_3ABfNKs(Modifier, 20f))
                        KeyColumn("MULTI-VIEW", byMode, 150, true, embSavedName.value as String?, embC0, 3462, 0)
                        // end(true) closes the column node and end(false) closes the replace
                        // group; these must mirror the starts above, or the slot table falls out
                        // of step.
                        embC0.end(true)
                        embC0.end(false)
                    } else {
                        // Otherwise: sessions and multi side-by-side.
                        embC0.startReplaceGroup(1276276703)
                        // Same emission sequence as the column branch, but with a Row policy, so
                        // the lists sit side by side.
                        val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Top, embC0, 0)
                        val compoundKeyHash = embC0.compoundKeyHash
                        val localMap = embC0.currentCompositionLocalScope()
                        val materialized = Modifier_jvmKt.materializeModifier(embC0, Modifier)
                        val constructor = ComposeUiNode.Constructor
                        embC0.startReusableNode()
                        if (embC0.inserting) {
                            embC0.createNode(constructor)
                        } else {
                            embC0.useNode()
                        }
                        AnchoredGroupPath.set_impl(embC0, rowPolicy, ComposeUiNode.SetMeasurePolicy)
                        AnchoredGroupPath.set_impl(embC0, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                        if (embC0.inserting || embC0.rememberedValue() != compoundKeyHash) {
                            `Scale$$ExternalSyntheticOutline0`.m(compoundKeyHash, embC0, compoundKeyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(embC0, materialized, ComposeUiNode.SetModifier)
                        KeyColumn("SESSIONS", embEntries, 250, true, embSavedName.value as String?, embC0, 3462, 0)
                        // The 40 dp spacer and the multi-view column appear only when that list
                        // has entries.
                        if (!byMode.isEmpty()) {
                            embC0.startReplaceGroup(-885494039)
                            SizeKt.Spacer(embC0, SizeKt.width_3ABfNKs(Modifier, 40f))
                            KeyColumn(
                                "MULTI-VIEW",
                                byMode,
                                150,
                                true,
                                embSavedName.value as String?,
                                embC0,
                                3462,
                                0
                            )
                        } else {
                            // This empty group has its own key and keeps starts and ends balanced,
                            // so the single end(false) below closes a group in either case.
                            embC0.startReplaceGroup(-922022982)
                        }
                        // Closes, in order, the inner conditional group, the row node and the
                        // outer replace group.
                        embC0.end(false)
                        embC0.end(true)
                        embC0.end(false)
                    }
                } else {
                    // Nothing changed, so the composer keeps the nodes this group produced before.
                    embC0.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val embOperand = "This is safe to share: it only says who you are. Send it to Daniel, or let him scan this code from his People page."
                // For classId 1, first is the text that is both encoded in the QR code and shown
                // as text, second the AppHost and third a callback; the last two reach only the
                // action row content, and p1 is ignored.
                val embOnModule = first as String
                val embMap = second as AppHost
                val embFn = third as () -> Unit
                val embFactory = p2 as ComposerImpl
                val embCtx = p3 as Int
                // There are no parameter bits here, so the body is skipped only when mask and 0x11
                // equals 16, meaning bit 4 is set and bit 0 is clear.
                if (embFactory.shouldExecute(embCtx and 1, (embCtx and 0x11) != 16)) {
                    // The fixed explanatory paragraph is emitted first, before the QR box.
                    Para(embOperand, 0.7f, embFactory, 54, 4)
                    val boxModifier = SizeKt.fillMaxWidth(Modifier, 1.0f)
                    // A full-width box centred on both axes, so the QR code sits in the middle of
                    // the available width.
                    val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val compoundKeyHash = embFactory.compoundKeyHash
                    val localMap = embFactory.currentCompositionLocalScope()
                    val materialized = Modifier_jvmKt.materializeModifier(embFactory, boxModifier)
                    val constructor = ComposeUiNode.Constructor
                    embFactory.startReusableNode()
                    if (embFactory.inserting) {
                        embFactory.createNode(constructor)
                    } else {
                        embFactory.useNode()
                    }
                    AnchoredGroupPath.set_impl(embFactory, boxPolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(embFactory, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (embFactory.inserting || embFactory.rememberedValue() != compoundKeyHash) {
                        `Scale$$ExternalSyntheticOutline0`.m(compoundKeyHash, embFactory, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(embFactory, materialized, ComposeUiNode.SetModifier)
                    val embQr = TestTagKt.testTag(Modifier, "firstrun-qr")
                    // Remembered on first composition, so each recomposition passes the same
                    // semantics lambda instance to the QR code's modifier.
                    var qrSemantics = embFactory.rememberedValue()
                    if (qrSemantics === empty) {
                        qrSemantics = ListPaneLambda2(21)
                        embFactory.updateRememberedValue(qrSemantics)
                    }
                    QrCodeKt.QrCode_6a0pyJM(
                        embOnModule,
                        SemanticsModifierKt.semantics(embQr, false, qrSemantics as (SemanticsPropertyReceiver) -> Unit),
                        0.0f,
                        embFactory,
                        0
                    )
                    // Closes the QR box node; the text and the action row that follow are emitted
                    // as its siblings.
                    embFactory.end(true)
                    // The same string as the QR code, drawn in size-11 mono at 0.85 alpha of the
                    // display colour and tagged for tests.
                    val npubStyle = TypeKt.`mono_kncR6DU$default`(11, null, 0L, 6)
                    val npubColor = Color.`copy_wmQWz5c$default`(Seq1.Display, 0.85f)
                    // Text
                    TextKt.Text__4IGK_g(
                        embOnModule,
                        TestTagKt.testTag(Modifier, "firstrun-npub"),
                        npubColor,
                        0L,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        npubStyle,
                        embFactory,
                        48,
                        0,
                        65528
                    )
                    // The row's content is a composable lambda remembered under a fixed key; it
                    // captures the host, the QR text and the callback, and keeps one lambda object
                    // across recompositions while updating those captured values.
                    RecoverActionRow(
                        null,
                        `_lambda$_628241565`,
                        Utils_jvmKt.rememberComposableLambda(
                            -1049355094,
                            PrincipalFirstRunLambda5(embMap, embOnModule, embFn),
                            embFactory
                        ),
                        embFactory,
                        432
                    )
                } else {
                    embFactory.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                // For the field branch, first is the FocusRequester, second the state given as
                // embInline and third the state holding the typed text as a nullable String.
                val embKey = first as FocusRequester
                val embInline = second as MutableState<*>
                val embModel = third as MutableState<*>
                val embGroupBase = p2 as ComposerImpl
                val embGroup = p3 as Int
                // Skipped under the same mask rule as classId 1.
                if (embGroupBase.shouldExecute(embGroup and 1, (embGroup and 0x11) != 16)) {
                    // Reading the state's value here subscribes this body, so each change to the
                    // text recomposes the field with the new value.
                    val value = embModel.value as String?
                    val monoStyle = TypeKt.`mono_kncR6DU$default`(13, null, 0L, 6)
                    val display = Seq1.Display
                    // Only the colour argument carries a value here, 0.9 alpha of the display
                    // colour on the mono base.
                    val fieldStyle = TextStyle.`copy_p1EtxEg$default`(
                        monoStyle,
                        Color.`copy_wmQWz5c$default`(display, 0.9f),
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        0,
                        0L,
                        null,
                        null,
                        16777214
                    )
                    val cursorBrush = SolidColor(Seq1.Teal)
                    // Characters are masked only on screen; embModel still holds the plain text.
                    val transformation = PasswordVisualTransformation()
                    val options = KeyboardOptions(7, 0, 121)
                    // Modifier order matters: full width and height come first, focus tracking and
                    // the shared FocusRequester come next, then the border is drawn at that size,
                    // and the padding of 12 horizontal and 11 vertical comes after it, so the text
                    // sits inside the border.
                    val fieldModifier = TestTagKt.testTag(
                        SizeKt.padding_VpY3zN4(
                            ImageKt.border_xT4_qwU(
                                FocusTraversalKt.focusRequester(
                                    tracksTextFocus(
                                        SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth(Modifier, 1.0f), RecoverButtonHeight)
                                    ),
                                    embKey
                                ),
                                1f,
                                Color.`copy_wmQWz5c$default`(display, 0.18f),
                                RecoverButtonShape
                            ),
                            12f,
                            11f
                        ),
                        "recover-key"
                    )
                    // Two remembered slots are read in a fixed order, first the semantics block
                    // and then the change callback; reordering them would swap what each slot
                    // returns on recomposition.
                    var keySemantics = embGroupBase.rememberedValue()
                    if (keySemantics === empty) {
                        keySemantics = ChatLogLambda0(3)
                        embGroupBase.updateRememberedValue(keySemantics)
                    }
                    val semanticModifier = SemanticsModifierKt.semantics(
                        fieldModifier,
                        false,
                        keySemantics as (SemanticsPropertyReceiver) -> Unit
                    )
                    // Created once and captures the two state objects from the first composition;
                    // later compositions reuse that callback unchanged.
                    var onValueChange = embGroupBase.rememberedValue()
                    if (onValueChange === empty) {
                        onValueChange = PrincipalUiLambda6(embModel, embInline, 6)
                        embGroupBase.updateRememberedValue(onValueChange)
                    }
                    // The field takes the remembered callback, the masked transformation and the
                    // teal cursor; its decoration content is a composable lambda remembered under
                    // a fixed key that captures the text state.
                    BasicTextFieldKt.BasicTextField(
                        value,
                        onValueChange as (String) -> Unit,
                        semanticModifier,
                        false,
                        fieldStyle,
                        options,
                        null,
                        true,
                        0,
                        0,
                        transformation,
                        null,
                        cursorBrush,
                        Utils_jvmKt.rememberComposableLambda(
                            -128850461,
                            SigningCardLambda9(5, embModel),
                            embGroupBase
                        ),
                        embGroupBase,
                        100663344,
                        196608,
                        13976
                    )
                } else {
                    embGroupBase.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
