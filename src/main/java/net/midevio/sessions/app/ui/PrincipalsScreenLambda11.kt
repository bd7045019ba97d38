/*
 * Renders one of three composable rows of the people and rescue screens. Which row is fixed by the
 * constructor that ran: a person's agreement and chat-space status (variant 0), one row per rescue
 * action for a reinstall plan (variant 1), or the restore progress report with its unlock row
 * (variant 2). Each constructor stores its subject and service in shared untyped fields and orders
 * the five states differently, and invoke casts them back by variant. Every branch renders only
 * when the composer says it must, and hands the states and scope on to the nested lambdas that act
 * on them.
 */
package net.midevio.sessions.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.RestoreProgress
import net.midevio.sessions.core.RestoreProgressText
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.TerminalSession

class PrincipalsScreenLambda11 : Function3<Any?, Any?, Any?, Any?> {
    val variant: Int
    /**
     * Holds the Person, the ReinstallPlan or the clock function, depending on variant; invoke
     * casts it back unchecked, so variant and constructor must agree.
     */
    val subject: Any
    val firstState: MutableState<*>
    val scope: CoroutineScope
    /**
     * Holds the SessionsApi, the TerminalSession or the RescueRelay, matching the variant of
     * subject.
     */
    val service: Any
    val secondState: MutableState<*>
    val thirdState: MutableState<*>
    val fourthState: MutableState<*>
    val fifthState: MutableState<*>

    constructor(
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        thirdState: MutableState<*>,
        fourthState: MutableState<*>,
        fifthState: MutableState<*>,
        scope: CoroutineScope,
        person: Person,
        api: SessionsApi,
    ) {
        // Person row: firstState holds the chat-space JSON object or null, and the other four
        // states are only passed on to the row's action.
        variant = 0
        subject = person
        this.firstState = firstState
        this.scope = scope
        service = api
        this.secondState = secondState
        this.thirdState = thirdState
        this.fourthState = fourthState
        this.fifthState = fifthState
    }

    constructor(
        clock: Function0<*>,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        thirdState: MutableState<*>,
        scope: CoroutineScope,
        relay: RescueRelay,
        fourthState: MutableState<*>,
        fifthState: MutableState<*>,
    ) {
        // Restore-progress row: firstState is the shown flag, secondState the latest
        // RestoreProgress, thirdState a stored time and fifthState an error message; fourthState
        // only goes to the unlock action.
        variant = 2
        subject = clock
        this.firstState = firstState
        this.secondState = secondState
        this.thirdState = thirdState
        this.scope = scope
        service = relay
        this.fourthState = fourthState
        this.fifthState = fifthState
    }

    constructor(
        plan: ReinstallPlan,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        scope: CoroutineScope,
        session: TerminalSession,
        thirdState: MutableState<*>,
        fourthState: MutableState<*>,
        fifthState: MutableState<*>,
    ) {
        // Rescue-actions row: the states and session are only handed on to the label and handler
        // lambdas of each action.
        variant = 1
        subject = plan
        this.firstState = firstState
        this.secondState = secondState
        this.scope = scope
        service = session
        this.thirdState = thirdState
        this.fourthState = fourthState
        this.fifthState = fifthState
    }

    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val unit = Unit
        when (variant) {
            0 -> {
                val person = subject as Person
                val api = service as SessionsApi
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                // The body runs only when shouldExecute allows it from the changed bits; otherwise
                // skipToGroupEnd keeps the earlier output.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val agreementSigned = person.agreementSigned
                    // A blank signed value counts as unsigned and switches both the text and the
                    // color to the amber warning.
                    val agreementText = if (!agreementSigned.isBlank()) {
                        "Agreement signed: $agreementSigned."
                    } else {
                        "Agreement not signed yet: nothing works for them until they sign it in Sessions with their own key."
                    }
                    val style = mono(11)
                    val agreementColor = if (!agreementSigned.isBlank()) {
                        Seq1.Display.copy(alpha = 0.7f)
                    } else {
                        Seq1.Amber300
                    }
                    Text(agreementText, Modifier.testTag("people-agreement"), agreementColor, 0L, null, 0L, null,
                        0L, 0, false, 0, 0, style, composer, 48, 0, 65528)
                    val state = firstState
                    val value = state.value as JsonObject?
                    val status = if (value != null) s(value, "status") else null
                    // A null status means no chat space. "running" shows the memory size when
                    // limits yields a mem_mb value, so 512 gives "Chat space running (512 MB)."
                    // Any other status reads as starting.
                    val spaceText = if (status == null) {
                        "No chat space. A chat space is their own small computer on the box: their chats live there, apart from yours."
                    } else if (status == "running") {
                        // If limits is missing or not a JSON object, mem stays null and the plain
                        // running text is used.
                        val limits = value?.get("limits") as? JsonObject
                        val mem = if (limits != null) s(limits, "mem_mb") else null
                        if (mem != null) "Chat space running (" + mem + " MB)." else "Chat space running."
                    } else {
                        "Chat space starting\u2026"
                    }
                    val spaceStyle = mono(11)
                    val spaceColor = Seq1.Display.copy(alpha = 0.6f)
                    Text(spaceText, Modifier.testTag("people-space-status"), spaceColor, 0L, null, 0L,
                        null, 0L, 0, false, 0, 0, spaceStyle, composer, 48, 0, 65528)
                    // The row's action gets the chat-space object, the scope, the API, the person
                    // and all five states.
                    RecoverActionRow(null, spaceRowLabel,
                        rememberComposableLambda(-921011638,
                            PrincipalsScreenLambda19(value, scope, api, person, state, secondState,
                                thirdState, fourthState, fifthState), composer), composer, 432)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            1 -> {
                val plan = subject as ReinstallPlan
                val session = service as TerminalSession
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // One row per entry of RESCUE_ACTIONS, each with its own label and handler
                    // lambda bound to that action and the plan.
                    for (action in RESCUE_ACTIONS) {
                        RecoverActionRow(null,
                            rememberComposableLambda(1916459187,
                                ChatViewLambda26(action, plan, firstState, secondState, 2), composer),
                            rememberComposableLambda(2081915130,
                                PrincipalsScreenLambda19(action, plan, firstState, secondState, scope,
                                    session, thirdState, fourthState, fifthState), composer), composer, 432)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            else -> {
                val clock = subject as Function0<*>
                val relay = service as RescueRelay
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val state = firstState
                    // When the shown flag is false, no progress lines are built and the row's
                    // label gets null.
                    val shown = state.value as Boolean
                    val progressState = secondState
                    val lines: RestoreProgressText.Lines? = if (shown) {
                        val progress = progressState.value as RestoreProgress?
                        // Age is measured from the later of the stored time and the clock.
                        var latest = (thirdState.value as Number).toLong()
                        val current = (clock.invoke() as Number).toLong()
                        // For example, a stored 900 and a clock of 1000 give latest 1000; a clock
                        // behind the stored time never lowers it.
                        if (latest < current) {
                            latest = current
                        }
                        if (progress == null) {
                            // Until any report arrives, a neutral two-line hint is shown.
                            RestoreProgressText.Lines("No rebuild has reported yet.",
                                "A rebuild from the restore stick reports each step here.", false)
                        } else {
                            // For example, latest 10000 and receivedAt 2000 give age 8000, which
                            // is above 7200, so a report that is neither failed nor finished is
                            // flagged as a problem.
                            var age = latest - progress.receivedAt
                            // A receivedAt later than latest would give a negative age, so it is
                            // clamped to 0.
                            if (age < 0L) {
                                age = 0L
                            }
                            // Both step_no and steps must be present, so 3 and 9 give "Step 3 of
                            // 9"; otherwise the count is left out of the heading.
                            val stepCount = if (progress.n("step_no") != null && progress.n("steps") != null) {
                                "Step " + progress.n("step_no") + " of " + progress.n("steps")
                            } else {
                                null
                            }
                            // Title falls back from the title field to STEP_TITLES keyed by step
                            // (an empty key when step is absent), then to the raw step, then to
                            // the empty string, so it is never null here.
                            var title = progress.s("title")
                            if (title == null) {
                                val step = progress.s("step")
                                title = RestoreProgressText.STEP_TITLES[step ?: ""]
                                if (title == null) {
                                    title = progress.s("step") ?: ""
                                }
                            }
                            // Joins the non-null parts with a comma, as in "Step 3 of 9, Copying
                            // files"; with no count it is just the title.
                            val heading = arrayOf(stepCount, title).filterNotNull().joinToString(", ")
                            val where = if ((progress.s("host") ?: "").isNotEmpty()) {
                                " on " + (progress.s("host") ?: "")
                            } else {
                                ""
                            }
                            // Checked before finish and staleness, so a failed report stays failed
                            // however old it is.
                            if ((progress.s("status") ?: "") == "failed") {
                                val headline = heading + " FAILED " + RestoreProgressText.ago(age) + where + "."
                                val what = (progress.s("what") ?: "").ifEmpty { null }
                                val next = (progress.s("next") ?: "").ifEmpty { null }
                                // Detail combines what and "Next: ..." with a space; when both are
                                // empty the detail becomes null.
                                val detail = arrayOf(what, if (next != null) "Next: $next" else null)
                                    .filterNotNull().joinToString(" ")
                                RestoreProgressText.Lines(headline, detail.ifEmpty { null }, true)
                            } else if ((progress.s("status") ?: "") == "ok" && (progress.s("step") ?: "") == "finish") {
                                val headline = "Rebuild finished " + RestoreProgressText.ago(age) + where + "."
                                // Only primitives with non-null content are kept, and a missing or
                                // non-array field gives no warnings; two warnings show as "2
                                // warning(s): " plus the first one.
                                val warnings = (progress.raw["warnings"] as? JsonArray)
                                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                                    ?: emptyList()
                                val detail = if (warnings.isNotEmpty()) {
                                    warnings.size.toString() + " warning(s): " + warnings.first()
                                } else {
                                    null
                                }
                                RestoreProgressText.Lines(headline, detail, false)
                            } else if (age > 7200L) {
                                // No report for a long while: flag it as a problem.
                                RestoreProgressText.Lines(heading + " done " + RestoreProgressText.ago(age) + where + ".",
                                    "Nothing since. The server may have stopped: look at its screen.", true)
                            } else {
                                RestoreProgressText.Lines(heading + " done " + RestoreProgressText.ago(age) + where + ".",
                                    "Working on the next step.", false)
                            }
                        }
                    } else {
                        null
                    }
                    val errorState = fifthState
                    // The label shows the computed lines, or nothing when hidden. The unlock
                    // handler gets the shown flag, fourthState, the error state, the progress
                    // state, the scope and the relay.
                    RecoverActionRow(null,
                        rememberComposableLambda(1072455144, HideOnScrollLambda0(7, lines), composer),
                        rememberComposableLambda(-1494452177,
                            RescueUnlockLambda4(state, fourthState, errorState, progressState, scope, relay), composer),
                        composer, 432)
                    // An error message takes precedence over the progress detail.
                    var message = errorState.value as String?
                    if (message == null) {
                        message = lines?.detail
                    }
                    if (message != null) {
                        // Each branch opens its own replace group with a distinct key, and the
                        // shared end call closes whichever was opened, so the groups stay
                        // balanced.
                        composer.startReplaceGroup(659454753)
                        // The text is dim only when there is no error and the lines are not
                        // flagged as a problem; an error or a problem report turns it amber.
                        val color = if (errorState.value as String? == null && (lines == null || !lines.problem)) {
                            Seq1.Display.copy(alpha = 0.5f)
                        } else {
                            Seq1.Amber300
                        }
                        StatusSlot(message, "restore-progress-detail", color, composer, 48, 0)
                    } else {
                        composer.startReplaceGroup(-1035329276)
                    }
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
