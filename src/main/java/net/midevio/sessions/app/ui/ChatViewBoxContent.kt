/*
 * Draws one chat message: a rounded, bordered bubble with markdown text and an action control,
 * then optional sign cards, a row of reaction chips and an animated menu. isOwn mirrors the
 * layout, choosing the alignment, colors, shape and the corner the bubble scales from. The two
 * MutableState fields are shared with the menu lambda: taps flip menuOpen, pointer enter and exit
 * set hovered, and either one shows the menu. hoverAnim is never animated here; its value is only
 * read to scale the bubble. Tap and hover tracking and the menu all depend on onReact being
 * non-null.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1

/** The bubble column inside a [BoxWithConstraints] (own messages right, peer messages left). */
class ChatViewBoxContent(
    private val isOwn: Boolean,
    private val onReact: ((String) -> Unit)?,
    private val menuOpen: MutableState<Boolean>,
    private val hovered: MutableState<Boolean>,
    private val hoverAnim: Animatable<Float, AnimationVector1D>,
    private val compact: Boolean,
    private val text: String,
    private val reactions: ArrayList<String>,
    private val showActions: Boolean,
    private val onAction: () -> Unit,
    private val accent: Long,
    private val highlighted: Boolean?,
    private val reactedBy: List<String>,
    private val menuItems: List<String>
) {
  /**
   * Must be called inside a BoxWithConstraints so that scope.maxWidth gives the width the bubble
   * caps against.
   */
  @Composable
  fun invoke(scope: BoxWithConstraintsScope) {

      // Takes the smaller of 85% of the box width and a fixed cap of 600dp, or 900dp once the box
      // is wider than 900dp. At 700dp this gives 595dp, at 800dp it gives 600dp, and at 1000dp it
      // gives 850dp.
      val max = minOf(scope.maxWidth * 0.85f, if (scope.maxWidth > 900.dp) 900.dp else 600.dp)

      // With no onReact there is no tap toggling and no hover tracking, so menuOpen and hovered
      // are never changed by this column.
      Column(
          modifier =
              (if (onReact == null) Modifier
              else
                  Modifier.pointerInput(Unit) { detectTapGestures(onTap = { menuOpen.value = !menuOpen.value }) }
                      .pointerInput(Unit) {
                        awaitEachGesture {
                          // The loop reads every pointer event in turn, so hovered is updated on
                          // each event.
                          while (true) {
                            val event = awaitPointerEvent()
                            // Enter sets hovered to true and Exit sets it to false. Any other
                            // event, such as a move or press, keeps the current value.
                            hovered.value =
                                event.type == PointerEventType.Enter ||
                                    (event.type != PointerEventType.Exit && hovered.value)
                          }
                        }
                      }),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start
      ) {

          Column(
              modifier =
                  Modifier.graphicsLayer {
                          // hoverAnim is read inside graphicsLayer, so a change in its value only
                          // redraws the layer and does not recompose. A value of 1 enlarges the
                          // bubble by 8%, and a value of 0.5 enlarges it by 4%.
                          scaleX = 1f + 0.08f * hoverAnim.value
                          scaleY = 1f + 0.08f * hoverAnim.value
                          // The top corner on the aligned side stays fixed, so the bubble grows
                          // away from the screen edge it sits against.
                          transformOrigin = TransformOrigin(if (isOwn) 1f else 0f, 0f)
                      }
                      .widthIn(max = max)
                      .background(
                          if (isOwn) Seq1.Teal.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.05f),
                          if (isOwn) OutShape else InShape
                      )
                      .border(
                          1.dp,
                          if (isOwn) Seq1.Teal.copy(alpha = 0.2f) else Seq1.Display.copy(alpha = 0.1f),
                          if (isOwn) OutShape else InShape
                      )
                      .padding(horizontal = if (compact) 4.dp else 12.dp, vertical = if (compact) 4.dp else 8.dp),
              horizontalAlignment = Alignment.Start
          ) {
              // With showActions, the action control sits over the bottom-end of the text on a
              // dark pill, and the text reserves 8dp for it. Without it, the control goes on its
              // own line below the text.
              if (showActions) {
                Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                  ChatMarkdown(
                      text,
                      Seq1.Display.copy(alpha = if (isOwn) 0.9f else 0.8f),
                      trailingGlyphReserve = 8.dp,
                      isOwn = isOwn
                  )

                  ChatViewActionContent(onAction, accent, highlighted)
                      .invoke(
                          Modifier.align(Alignment.BottomEnd)
                              .padding(6.dp)
                              .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                              .padding(horizontal = 6.dp)
                      )
                }
              } else {
                  ChatMarkdown(
                      text,
                      Seq1.Display.copy(alpha = if (isOwn) 0.9f else 0.8f),
                      trailingGlyphReserve = if (compact) 8.dp else 0.dp,
                      isOwn = isOwn
                  )
                  ChatViewActionContent(onAction, accent, highlighted)
                      .invoke(Modifier.align(Alignment.End).padding(top = 2.dp))
              }
          }

          // Only peer messages get sign cards, and they are capped at the same width as the
          // bubble.
          if (!isOwn) InlineSignCards(text, Modifier.widthIn(max = max))

          if (reactions.isNotEmpty())
              Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                reactions.forEach { emoji ->
                  key(emoji) {
                      // The second argument is true when the emoji is not in reactedBy. With no
                      // onReact, the chip gets no click handler.
                      ReactionChip(emoji, !reactedBy.contains(emoji), onReact?.let { ChatViewReactLambda(it, emoji) })
                  }
                }
              }

          // menuOpen is read here during composition, so toggling it recomposes this block. The
          // onReact check also hides the menu when the states were set elsewhere.
          AnimatedVisibility(
              visible = (menuOpen.value || hovered.value) && onReact != null,
              enter = fadeIn(tween(160)) + expandVertically(tween(160)),
              exit = fadeOut(tween(160)) + shrinkVertically(tween(160))
          ) {
              // The menu gets the same menuOpen and hovered states, together with the
              // AnimatedVisibility scope.
              ChatViewMenuLambda(menuItems, onReact, menuOpen, hovered).invoke(this)
          }
      }
  }
}
