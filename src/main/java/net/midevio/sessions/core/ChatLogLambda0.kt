/*
 * Bundles many unrelated one-argument functions into one class: the classId fixed at construction
 * selects the branch that invoke runs. Each branch casts its argument to the type it expects, so a
 * mismatched argument throws ClassCastException. Branches either return a key, string or number,
 * or set semantics or Json builder options and return Unit. Any id outside 0 to 28 falls to the
 * last branch, which lowercases the first capture group of a MatchResult.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.core

import androidx.compose.foundation.text.KeyboardActionRunner
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription

import kotlinx.serialization.json.JsonBuilder

import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.app.recover.Disposability
import net.midevio.sessions.app.ui.startDictation
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions

/** Several small one-argument lambdas, picked by [classId]. */
class ChatLogLambda0(private val classId: Int) : (Any?) -> (Any?) {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            // Branches 0 and 17 return a ChatMessage's created_at and id, the two keys that
            // ChatLog.messages sorts by.
            0 -> { p1 as net.midevio.sessions.core.ChatMessage; p1.created_at }
            1 -> {
                p1 as Disposability.Check
                Disposability.checkLabel(p1.id).lowercase()
            }
            2 -> {
                p1 as SemanticsConfiguration
                Unit
            }
            3 -> {
                (p1 as SemanticsConfiguration).contentDescription = "Paper recovery key"
                Unit
            }
            4 -> {
                (p1 as SemanticsConfiguration).contentDescription = "rescue-preview — end-to-end encrypted, but not yet drilled on bare hardware."
                Unit
            }
            5 -> {
                p1 as SemanticsConfiguration
                Unit
            }
            6 -> {
                p1 as KeyboardActionRunner
                Unit
            }
            7 -> {
                (p1 as SemanticsConfiguration).contentDescription = "Recovery key"
                Unit
            }
            // For a Byte, %02x yields two lowercase hex digits and treats negatives as unsigned,
            // so -1 becomes "ff" and 10 becomes "0a"; branches 19 and 20 do the same.
            8 -> {
                (String.format("%02x", p1 as Byte))
            }
            9 -> {
                p1 as SemanticsConfiguration
                Unit
            }
            // With no dictation active, dictation starts for this id. If this same id is
            // recording, it gets a light haptic and the recorder stops. In any other state nothing
            // happens. The haptic call throws IllegalStateException when Kit.current is null.
            10 -> {
                val vm = p1 as String
                val d = VoiceActions.dictation.value
                if (d == null) startDictation(vm)
                else if (d.first == vm && d.second == DictatePhase.RECORDING) {
                    (Kit.current ?: throw IllegalStateException("Kit.install() not called")).haptic(Haptic.LIGHT)
                    Recorder.stop()
                }
                Unit
            }
            11 -> {
                p1 as SemanticsConfiguration
                Unit
            }
            12 -> {
                (p1 as Int)
            }
            13 -> {
                p1 as Long; Unit
            }
            14 -> {
                (p1 as SemanticsConfiguration).contentDescription = "Terminal paused while selecting — resume"
                Unit
            }
            15 -> {
                val k =
                    (p1 as JsonBuilder); k.ignoreUnknownKeys = true
                Unit
            }
            16 -> {
                val k =
                    (p1 as JsonBuilder); k.ignoreUnknownKeys = true
                Unit
            }
            17 -> {
                (p1 as net.midevio.sessions.core.ChatMessage).id
            }
            // A numeric first group is turned into its code point, so "65" gives "A". Text that
            // does not parse as an Int falls back to the whole match.
            18 -> {
                p1 as MatchResult
                val code = p1.groupValues[1].toIntOrNull()
                (
                    if (code != null) String(Character.toChars(code)) else p1.value
                )
            }
            19 -> {
                String.format("%02x", p1 as Byte)
            }
            20 -> {
                (String.format("%02x", p1 as Byte))
            }
            21 -> {
                (p1 as JsonBuilder); p1.ignoreUnknownKeys = true; Unit
            }
            // Pads the binary form to 11 digits, so 5 becomes "00000000101". Values of 2048 or
            // more, and negative ones, which print as 32 bits, come out longer than 11.
            22 -> {
                (String.format("%11s", Integer.toBinaryString(p1 as Int)).replace(' ', '0'))
            }
            23 -> {
                !(p1 as QueueTask).ready
            }
            // Maps priority to a rank without regard to case: CRITICAL 0, HIGH 1, MEDIUM 2, LOW 3,
            // anything else 4, so lower ranks come first in an ascending sort.
            24 -> {
                val it =
                    (p1 as QueueTask)
                val n = it.priority
                when (n.uppercase()) {
                    "CRITICAL" -> 0; "HIGH" -> 1; "MEDIUM" -> 2
                    "LOW" -> 3
                    else -> 4
                }
            }
            25 -> {
                (p1 as QueueTask).created_at ?: ""
            }
            // Delays grow linearly and are capped: in branch 26, an argument of 3 gives 6000 and 5
            // gives 8000. In branch 27, 2 gives 3000 and 4 is capped at 5000.
            26 -> minOf(p1 as Int * 2000L, 8000L)
            27 -> minOf(p1 as Int * 1500L, 5000L)
            28 -> {
                (p1 as JsonBuilder); p1.ignoreUnknownKeys = true; p1.explicitNulls = false; Unit
            }
            else -> {
                p1 as MatchResult; p1.groupValues[1].lowercase()
            }
        }
    }
}
