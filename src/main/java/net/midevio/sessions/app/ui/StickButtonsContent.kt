/*
 * Draws the single stick button that fits the current state: ERASE while arming, WRITING while
 * busy, ALLOW when the target needs access, and otherwise WRITE. StickButtonsContent captures its
 * inputs as fields and runs as a Composer lambda. Each branch opens its own replace group and
 * keeps its click action in the composer's remembered slot. It rebuilds that action only when the
 * inputs that branch compares have changed, then hands it to RecoverButton. The order of the
 * branches sets priority, so phase is tested before the target.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import kotlin.text.`Regex$$ExternalSyntheticLambda0`

import net.midevio.kit.android.StickAccessAction
import net.midevio.kit.core.IndexedAction
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.StickTarget

/**
 * Of these fields, held goes to both the ERASE and the WRITE action and looked only to the ERASE
 * action; neither is read here.
 */
internal class StickButtonsContent(
    private val phase: StickPhase,
    private val writer: UsbStickWriter?,
    private val job: DurableJobs.Job?,
    private val jobs: DurableJobs?,
    private val host: AppHost?,
    private val s: String?,
    private val target: StickTarget?,
    private val set: MutableSet<String>,
    private val scope: CoroutineScope,
    private val pointer: RestoreImage.Pointer?,
    private val held: MutableState<RestoreImage.Pointer?>,
    private val looked: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // With p2 = 2, p2 and 3 equals 2, so the first argument is false and the composer may skip
        // to skipToGroupEnd; with p2 = 0 the argument is true and the body runs.
        if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
            when {
                // Arming is checked first, so a target that needs access still shows ERASE in this
                // phase.
                phase is StickPhase.Arming -> {
                    p1.startReplaceGroup(-318920807)
                    val changeInstance = p1.changedInstance(writer)
                    // ERASE's action is rebuilt when writer, jobs, host or phase is a different
                    // instance, or when job or s compares unequal. New held or looked holders
                    // alone keep the remembered action.
                    val changed =
                        changeInstance or
                            p1.changed(
                                job,
                            ) or
                            p1.changedInstance(
                                jobs,
                            ) or
                            p1.changedInstance(
                                host,
                            ) or p1.changed(s) or p1.changedInstance(phase)
                    var rememberedValue = p1.rememberedValue()
                    // Composer.Companion.Empty means the slot holds nothing yet, as on the first
                    // composition of this branch.
                    if (changed ||
                        rememberedValue ===
                        Composer.Companion.Empty
                    ) {
                        val value =
                            ConfirmEraseAction(
                                phaseNow = phase,
                                writer = writer,
                                job = job,
                                host = host,
                                jobs = jobs,
                                s = s,
                                held = held,
                                looked = looked,
                            )
                        p1.updateRememberedValue(value)
                        rememberedValue = value
                    }
                    RecoverButton(
                        label = "ERASE",
                        tag = "stick-confirm",
                        tone = Tone.Danger,
                        enabled = false,
                        action = rememberedValue as Function0<Unit>,
                        p1,
                        438,
                        8,
                    )
                    p1.end(false)
                }

                // This branch is reached only when phase is not Arming, and it takes priority over
                // the access check below.
                phase is StickPhase.Busy -> {
                    p1.startReplaceGroup(-318917525)
                    var rememberedValue =
                        p1.rememberedValue()
                    // No input is compared here, so the first IndexedAction(9) stays remembered
                    // for as long as this group lives.
                    if (rememberedValue == Composer.Companion.Empty) {
                        rememberedValue = IndexedAction(9)
                        p1.updateRememberedValue(rememberedValue)
                    }
                    RecoverButton(
                        label = "WRITING",
                        tag = "stick-busy",
                        tone = null,
                        enabled = false,
                        action = rememberedValue as Function0<Unit>,
                        p1,
                        27702,
                        4,
                    )
                    p1.end(false)
                }

                // This branch is reached in any other phase when a target is present and needs
                // access; a null target falls through to WRITE.
                target != null && target.needsAccess -> {
                    p1.startReplaceGroup(-318914037)
                    val changeInstance4 = p1.changedInstance(writer)
                    val changeInstance5 = p1.changedInstance(set)
                    val changeInstance6 = p1.changedInstance(scope)
                    val changed2 = p1.changed(target)
                    var rememberedValue2 = p1.rememberedValue()
                    // Writer, set and scope are compared by instance and target by equality, so an
                    // equal but new StickTarget keeps the old action.
                    if (changeInstance4 or
                        changeInstance5 or changeInstance6 or changed2 ||
                        rememberedValue2 ===
                        Composer.Companion.Empty
                    ) {
                        val value =
                            StickAccessAction(
                                target =
                                    target,
                                writer =
                                    writer,
                                set = set,
                                scope =
                                    scope,
                            )
                        p1.updateRememberedValue(value)
                        rememberedValue2 = value
                    }
                    RecoverButton(
                        label = "ALLOW",
                        tag = "stick-allow",
                        tone = null,
                        enabled = false,
                        action = rememberedValue2 as Function0<Unit>,
                        p1,
                        54,
                        12,
                    )
                    p1.end(false)
                }

                else -> {
                    // This branch covers every remaining case, including a null target.
                    p1.startReplaceGroup(-318911119)
                    // For example, with writer and target set but pointer null, enabled3 is false
                    // and WRITE shows disabled.
                    val enabled3 =
                        writer != null && pointer != null && target != null && !target.needsAccess
                    val changed3 = p1.changed(target)
                    var rememberedValue3 = p1.rememberedValue()
                    // Only target is compared here, so new writer, pointer or held values alone do
                    // not rebuild the action.
                    if (changed3 ||
                        rememberedValue3 ===
                        Composer.Companion.Empty
                    ) {
                        val value = `Regex$$ExternalSyntheticLambda0`(10, target, held)
                        p1.updateRememberedValue(value)
                        rememberedValue3 = value
                    }
                    RecoverButton(
                        label = "WRITE",
                        tag = "stick-write",
                        tone = null,
                        enabled = enabled3,
                        action = rememberedValue3 as Function0<Unit>,
                        p1,
                        54,
                        4,
                    )
                    p1.end(false)
                }
            }
        } else {
            // When the composer skips, no branch runs and the group's earlier content is left in
            // place.
            p1.skipToGroupEnd()
        }
    }
}
