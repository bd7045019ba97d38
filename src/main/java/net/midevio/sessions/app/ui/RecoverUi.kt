/*
 * Compose building blocks for recovery screens: bordered cards, a top header, tone-colored
 * buttons, text links, a progress bar, labeled status dots and a status text slot. None of these
 * composables hold state of their own; callers pass labels, colors, test tags and click callbacks,
 * and each function only lays them out. Button and card shapes are module-level constants, and
 * RecoverButtonHeight is shared by RecoverButton and RecoverActionRow so rows line up with their
 * buttons. Text styling comes from mono with Seq1 colors throughout.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

/** Corner shapes shared by recovery cards and buttons. */
internal val RecoverCardShape = RoundedCornerShape(12.dp)
/**
 * Shared by the button's background and border so the fill and the outline follow the same
 * corners.
 */
internal val RecoverButtonShape = RoundedCornerShape(8.dp)
/**
 * Fixed height of RecoverButton and minimum height of RecoverActionRow, so a row whose text has no
 * button beside it still matches the height of rows that have one.
 */
internal val RecoverButtonHeight = 40.dp

/**
 * Inert "PREVIEW" marker chip: no click action, kept out of the accessibility tree.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun PreviewChip(testTag: String) {
    val style = mono(9f, FontWeight.Bold, Track.widest)
    // The border is applied before the padding, so the outline encloses the text plus 6 dp on each
    // side horizontally and 3 dp vertically.
    val modifier = Modifier
        .border(1.dp, Seq1.Amber400.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
        .padding(horizontal = 6.dp, vertical = 3.dp)
        .testTag(testTag)
        .semantics { invisibleToUser() }

    Text(text = "PREVIEW", color = Seq1.Amber300, style = style, modifier = modifier)
}

/** Row with weighted text on the start side followed by action controls. */
@Composable
internal fun RecoverActionRow(
    modifier: Modifier? = Modifier,
    text: @Composable RowScope.() -> Unit,
    actions: @Composable () -> Unit,
) {
    // A null modifier falls back to a plain Modifier.
    Row(
        modifier = (modifier ?: Modifier)
            .fillMaxWidth()
            .heightIn(min = RecoverButtonHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weighted child is measured after the unweighted actions, so the actions keep their
        // natural width and this inner row gets whatever width remains, minus a 12 dp gap before
        // the actions.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = text,
        )
        // Actions are emitted straight into the outer row with no spacing of their own, so several
        // controls sit flush unless they add padding.
        actions()
    }
}

/** Bordered command button colored by its tone; dimmed and inert when disabled. */
@Composable
internal fun RecoverButton(
    label: String,
    testTag: String,
    tone: Tone = Tone.Main,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The click lambda reads these holders, so a tap acts on the enabled flag and callback from
    // the most recent composition.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentOnClick by rememberUpdatedState(onClick)
    // The lowercased label is used only as the accessibility click label; the visible text keeps
    // the caller's casing.
    val text = label.lowercase(Locale.ROOT)
    // Disabled takes priority over tone, so a disabled Danger button is drawn in Display at 0.3
    // alpha rather than amber. Any tone other than Main or Danger gets dimmed Display.
    val contentColor = when {
        !enabled -> Seq1.Display.copy(alpha = 0.3f)
        tone == Tone.Main -> Seq1.Teal
        tone == Tone.Danger -> Seq1.Amber300
        else -> Seq1.Display.copy(alpha = 0.7f)
    }
    // Only Main and Danger get a tinted fill; disabled buttons and other tones stay transparent.
    val backgroundColor = when {
        !enabled -> Color.Transparent
        tone == Tone.Main -> Seq1.Teal.copy(alpha = 0.1f)
        tone == Tone.Danger -> Seq1.Amber400.copy(alpha = 0.14f)
        else -> Color.Transparent
    }
    val borderWeight = if (enabled) 1.dp else 1.dp

    // copy(alpha) replaces the alpha rather than multiplying it. An enabled Main border is
    // therefore Teal at 0.6 alpha, and any disabled border is Display at 0.25.
    val modifier = Modifier
        .testTag(testTag)
        .background(backgroundColor, RecoverButtonShape)
        .border(
            borderWeight,
            contentColor.copy(alpha = if (enabled) 0.6f else 0.25f),
            RecoverButtonShape,
        )
    // Stays clickable while disabled; the click is ignored unless the latest state is enabled.
    val sharedClick = modifier.clickable(
        role = Role.Button,
        onClickLabel = text,
        onClick = { if (currentEnabled) currentOnClick() },
    )
    // Since clickable stays attached when disabled, this marks the node disabled so accessibility
    // services report the state.
    val semantics = sharedClick.semantics {
        if (!enabled) disabled()
    }

    // Size and padding come after clickable and background, so the entire 40 dp tall box is both
    // the touch target and the painted area. It is at least 92 dp wide.
    Box(
        modifier = semantics
            .height(RecoverButtonHeight)
            .widthIn(min = 92.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = contentColor,
            maxLines = 1,
            style = mono(10f, FontWeight.Bold, Track.widest),
        )
    }
}

/** Bordered card with a title row, optional trailing content and a column body. */
@Composable
internal fun RecoverCard(
    label: String,
    tag: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Background and border are drawn before the 16 dp padding, so the padding lies inside the
    // outline.
    val modifier = modifier
        .fillMaxWidth()
        .background(Seq1.Display.copy(alpha = 0.03f), RecoverCardShape)
        .border(1.dp, Seq1.Display.copy(alpha = 0.1f), RecoverCardShape)
        .padding(16.dp)
        .testTag(tag)
    // Content emits into this same column, so the 10 dp gap separates the title row from each
    // child of the body as well as the children from one another.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight makes the label take all width the trailing content leaves, pushing the
            // trailing content to the end edge. With no trailing content, the label spans the row.
            Text(
                text = label,
                color = Seq1.Teal,
                style = mono(11f, FontWeight.Bold, Track.widest),
                modifier = Modifier.weight(1f),
            )
            trailing?.invoke()
        }
        content()
    }
}

/** Top bar with a back icon, a single-line title and trailing actions, above a hairline divider. */
@Composable
internal fun RecoverHeader(
    title: String,
    backDescription: String,
    backTag: String,
    onBack: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The status-bar padding comes before the background, so the fill starts below the status-bar
    // inset instead of behind it.
    Column(
        modifier = Modifier
            .statusBarsPadding()
            .fillMaxWidth()
            .background(Seq1.Stone900, RectangleShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(start = 6.dp, end = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Size, then clickable, then padding gives a 40 dp touch target with the glyph drawn
            // in the central 16 dp.
            Icon(
                imageVector = Ic.Left,
                contentDescription = backDescription,
                modifier = Modifier
                    .size(40.dp)
                    .clickable { onBack() }
                    .padding(12.dp)
                    .testTag(backTag),
                tint = Seq1.Display.copy(alpha = 0.5f),
            )
            // The weighted title absorbs the leftover width and is cut to one ellipsized line, so
            // trailing actions are never pushed off screen.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Seq1.Display.copy(alpha = 0.8f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = mono(12f, tracking = Track.widest),
            )
            // Trailing content gets this row's RowScope and 8 dp spacing between its items.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                trailing()
            }
        }
        // A 1 dp full-width divider under the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Seq1.Display.copy(alpha = 0.08f), RectangleShape),
        )
    }
}

/**
 * Text-only clickable link in dimmed Display color; the lowercased label is used as the
 * accessibility click label, and 6 dp vertical padding enlarges the touch area.
 */
@Composable
internal fun RecoverLink(label: String, testTag: String, onClick: () -> Unit) {
    val textStyle = mono(10f, FontWeight.Bold, Track.widest)
    val colorAlpha = Seq1.Display.copy(alpha = 0.5f)
    val text = label.lowercase(Locale.ROOT)
    Text(
        text = label,
        color = colorAlpha,
        style = textStyle,
        modifier = Modifier
            .clickable(role = Role.Button, onClickLabel = text, onClick = onClick)
            .padding(vertical = 6.dp)
            .testTag(testTag),
    )
}

/**
 * Thin 3 dp track with a Teal fill sized to progress, clamped to 0 to 1.
 */
@Composable
internal fun RecoverProgress(progress: Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(3.dp)
            .background(Seq1.Display.copy(alpha = 0.1f), RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The clamp keeps the fraction in range: 0.25 fills a quarter of the track, 1.4 fills it
        // completely and -0.2 leaves it empty.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(3.dp)
                .background(Seq1.Teal, RoundedCornerShape(2.dp)),
        )
    }
}

/**
 * Small colored dot followed by a one-line label in the same color. The row is at least 84 dp wide
 * and packs its content to the end edge, so short labels stay right-aligned in a column of dots.
 */
@Composable
internal fun StateDot(label: String, color: Color, modifier: Modifier = Modifier) {
    val dotModifier = modifier.widthIn(min = 84.dp)
    Row(
        modifier = dotModifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 6 dp box with 3 dp corners renders as a circle.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(color, RoundedCornerShape(3.dp)),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = label,
            color = color,
            maxLines = 1,
            style = mono(9f, FontWeight.Bold, Track.widest),
        )
    }
}

/**
 * Status text area with a 30 dp minimum height, so an empty or short line keeps the same vertical
 * space and surrounding layout does not jump. Longer text is cut to two ellipsized lines.
 */
@Composable
internal fun StatusSlot(
    line: String,
    testTag: String,
    color: Color = Seq1.Display.copy(alpha = 0.5f),
) {
    val statusModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 30.dp)
    Box(
        modifier = statusModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The test tag is on the text rather than the box, so tests see the text node's bounds,
        // not the reserved 30 dp area.
        Text(
            text = line,
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = mono(11f),
            modifier = Modifier.testTag(testTag),
        )
    }
}
