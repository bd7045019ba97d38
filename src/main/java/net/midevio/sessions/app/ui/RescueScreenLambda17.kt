/*
 * A composable body, called with a scope, a Composer and changed flags, that serves two screens
 * chosen by kind, which is set by whichever constructor ran. Kind 0 lays out a terminal inside a
 * BoxWithConstraints: it derives a column and row count from the space, remembers a
 * RescueTerminalFit and runs it as an effect, shows the lines in a selectable area, and overlays a
 * problem message. Kind 1 draws a USB-stick status row with a dot, a label picked from writer,
 * target and permission state, and an optional click handler. The six loosely typed fields are
 * shared by both kinds, so each branch casts them back to what its constructor stored.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import net.midevio.kit.ui.BrandingLambda
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.core.TerminalSession

class RescueScreenLambda17 : Function3<Any?, Composer, Int, Unit> {
  /**
   * 0 means the terminal layout and 1 means the stick row; invoke sends any value other than 0 to
   * the stick branch.
   */
  val kind: Int

  /**
   * Holds the connecting flag for kind 0 and the list of sticks for kind 1.
   */
  val firstState: MutableState<*>

  /**
   * The TerminalSession for kind 0, or the current StickTarget for kind 1, which may be null.
   */
  val subject: Any?

  val detail: Any?

  val secondState: MutableState<*>

  /**
   * The connected flag for kind 0, or the UsbStickWriter for kind 1, which may be null.
   */
  val extra: Any?

  constructor(
    connecting: MutableState<Boolean>,
    session: TerminalSession,
    lines: MutableState<*>,
    problem: MutableState<String?>,
    connected: MutableState<Boolean>,
  ) {
    this.kind = 0
    this.firstState = connecting
    this.subject = session
    this.detail = lines
    this.secondState = problem
    this.extra = connected
  }

  constructor(
    writer: UsbStickWriter?,
    target: StickTarget?,
    phase: StickPhase?,
    sticks: MutableState<List<StickTarget>>,
    selected: MutableState<StickTarget?>,
  ) {
    this.kind = 1
    this.firstState = sticks
    this.subject = target
    this.detail = phase
    this.secondState = selected
    this.extra = writer
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(scope: Any?, composer: Composer, changed: Int) {
    when (kind) {
      0 -> {
        val session = subject as TerminalSession
        val lines = detail as State<*>
        val problem = secondState as MutableState<String?>
        val connected = extra as MutableState<Boolean>
        val boxWithConstraintsScope = scope as BoxWithConstraintsScope
        var dirty = changed
        // When the caller gave no information about the scope argument, it is compared with the
        // last composition: 4 marks it changed and 2 marks it the same.
        if ((dirty and 6) == 0) {
          dirty = dirty or if (composer.changed(boxWithConstraintsScope)) 4 else 2
        }
        // The body is skipped only when the masked flags equal 18, meaning the scope was reported
        // unchanged (2) with bit 16 set and bit 1 clear.
        if (composer.shouldExecute(parametersChanged = (dirty and 0x13) != 18, flags = dirty and 1)) {
          // Terminal grid size derived from the available space
          val contour = Math.max(80, ((boxWithConstraintsScope.maxWidth.value - 32) / 6.6f).toInt())
          // Example: a height of 800 dp gives 800 / 14.3 = 55 rows. Heights below about 343 dp are
          // held at 24.
          val orient = Math.max(24, (boxWithConstraintsScope.maxHeight.value / 14.299999f).toInt())
          val connecting = firstState as MutableState<Boolean>
          // Reading the value here makes this scope recompose when connecting flips. The value is
          // also an effect key, so the fit restarts.
          val currentValue: Boolean = connecting.value
          // Uses a non-short-circuit or, so every changed call runs and records its value each
          // time. With || a skipped comparison would leave stale values in the slot table.
          val invalid = composer.changed(connecting) or composer.changedInstance(session) or
            composer.changed(contour) or composer.changed(orient)
          var fit = composer.rememberedValue()
          // A new fit is built on first composition and whenever connecting, session, columns or
          // rows differ from the last pass.
          if (invalid || fit === Composer.Empty) {
            fit = RescueTerminalFit(session, contour, orient, connecting, null)
            composer.updateRememberedValue(fit)
          }
          // The effect is cancelled and relaunched when the column count, row count or connecting
          // value changes.
          LaunchedEffect(contour, orient, currentValue, block = fit as suspend CoroutineScope.() -> Unit)
          // The lines are drawn by BrandingLambda(6, lines) inside a selection container, so the
          // terminal text can be selected.
          SelectionContainer(
            content = rememberComposableLambda(1755851705, true, BrandingLambda(6, lines), composer)
              as @Composable () -> Unit,
          )
          // A problem message wins. Otherwise the fixed text appears only while connected is false,
          // and null shows nothing.
          val validatorBody =
            (problem.value) ?: (if (!connected.value)
                "Not connected. The grant may have ended: go back and tap OPEN again."
                else null)
          // Each branch opens its own replace group, so the Text's slots are never matched against
          // the empty branch when the message appears or disappears.
          if (validatorBody != null) {
            composer.startReplaceGroup(-927041011)
            val style = mono(11)
            val termError = Seq1.TermError
            // The message is aligned to the top centre of the box, so it overlays the terminal
            // rather than pushing it down.
            val modifier = with(boxWithConstraintsScope) { Modifier.align(Alignment.TopCenter) }
              .padding(12.dp)
              .fillMaxWidth(1.0f)
            Text(
              text = validatorBody,
              modifier = modifier
                .background(Seq1.Stone950.copy(alpha = 0.92f), RoundedCornerShape(6.dp))
                .border(1.dp, termError.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                .padding(12.dp, 8.dp)
                .testTag("rescue-terminal-problem"),
              color = termError,
              style = style,
            )
          } else {
            // This empty group keeps both branches opening exactly one group, which the
            // endReplaceGroup below closes.
            composer.startReplaceGroup(-950465882)
          }
          composer.endReplaceGroup()
        } else {
          composer.skipToGroupEnd()
        }
      }
      else -> {
        val writer = extra as UsbStickWriter?
        val target = subject as StickTarget?
        val phase = detail as StickPhase?
        val selected = secondState as MutableState<StickTarget?>
        // Only bits 16 and 1 are checked, because this branch never reads the scope. The body is
        // skipped when bit 16 is set and bit 1 is clear.
        if (composer.shouldExecute(parametersChanged = (changed and 0x11) != 16, flags = changed and 1)) {
          val sticks = firstState as MutableState<List<StickTarget>>
          // The checks run in order: no writer, then no target, then a target needing permission,
          // then a ready target. Example: with three sticks, the second selected and phase not
          // Busy, the text is "name · size  2 of 3 ▸", with non-breaking spaces keeping the
          // counter together. A target missing from the list would show "0 of 3".
          val label =
            if (writer == null) {
              "Writing a stick needs the phone or the Mac." to Seq1.Display.copy(alpha = 0.4f)
            } else if (target == null) {
              "Plug in a USB stick" to Seq1.Display.copy(alpha = 0.5f)
            } else if (target.needsAccess) {
              (target.name + " \u00b7 needs your permission") to Seq1.Amber300
            } else {
              (target.name + " \u00b7 " + sizeLabel(target.bytes) +
                (if (sticks.value.size > 1 && phase !is StickPhase.Busy)
                  "  " + (sticks.value.indexOf(target) + 1) + "\u00a0of\u00a0" + sticks.value.size + "\u00a0\u25b8"
                  else "")) to Seq1.Display.copy(alpha = 0.85f)
            }
          // The dot is teal only for a target that is present and already has access.
          val dotColor = if (target != null && !target.needsAccess) Seq1.Teal else Seq1.Display.copy(alpha = 0.2f)
          Box(Modifier.size(8.dp).background(dotColor, RoundedCornerShape(4.dp)))
          Spacer(Modifier.width(10.dp))
          val style = mono(12)
          composer.startReplaceGroup(-1842578141)
          val modifier: Modifier
          // Clicking is enabled only with more than one stick and a phase that is neither Busy nor
          // Arming. While Arming, the counter still shows but the row cannot be clicked.
          if (sticks.value.size > 1 && phase !is StickPhase.Busy && phase !is StickPhase.Arming) {
            composer.startReplaceGroup(-1488880678)
            // The click handler is remembered and rebuilt only when target changes.
            val invalid = composer.changed(target)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
              onClick = PlatformUiLambda(target, sticks, selected, 9)
              composer.updateRememberedValue(onClick)
            }
            modifier = Modifier.clickable(onClick = onClick as () -> Unit)
            composer.endReplaceGroup()
          } else {
            // This empty group mirrors the clickable branch so the group structure matches on both
            // paths.
            composer.startReplaceGroup(-1488876083)
            composer.endReplaceGroup()
            modifier = Modifier
          }
          composer.endReplaceGroup()
          Text(
            text = label.first,
            modifier = modifier.testTag(if (target == null) "stick-none" else "stick-target-" + target.id),
            color = label.second,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = style,
          )
        } else {
          composer.skipToGroupEnd()
        }
      }
    }
  }
}
