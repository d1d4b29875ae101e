/*
 * Draws a yellow-toned focus border around controls reached by D-pad, reading focus from a
 * MutableInteractionSource and swapping border width and color on each focus change. tvFocusRing
 * takes a source from its caller, while tvDpadClickable remembers its own and hands it to
 * clickable. TvIconButton creates one source and gives it to both IconButton and tvFocusRing, so
 * the ring tracks the button's real focus.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Default ring color shared by tvFocusRing and tvDpadClickable.
 */
val TvDpadFocusRingColor = Color(0xDEFFEB3B)

private val TvDpadFocusRingWidth = 2.5.dp

/** Anel de foco visível em D-pad / acessibilidade. */
fun Modifier.tvFocusRing(
    interactionSource: MutableInteractionSource,
    shape: Shape = RoundedCornerShape(10.dp),
    color: Color = TvDpadFocusRingColor,
    width: Dp = TvDpadFocusRingWidth,
): Modifier = composed {
    val focused by interactionSource.collectIsFocusedAsState()
    // When unfocused the border keeps a zero width and transparent color, so nothing is drawn.
    val stroke = if (focused) width else 0.dp
    this
        .border(
            width = stroke,
            color = if (focused) color else Color.Transparent,
            shape = shape,
        )
}

fun Modifier.tvDpadClickable(
    shape: Shape = RoundedCornerShape(10.dp),
    enabled: Boolean = true,
    role: Role? = Role.Button,
    onClickLabel: String? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // remember keeps one source across recompositions; a fresh source would drop the focus state
    // collected next.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val ringWidth = if (focused) TvDpadFocusRingWidth else 0.dp
    // Clipping first keeps ripple-free click area and border inside the same shape; indication is
    // null, so the ring is the only focus feedback.
    clip(shape)
        .border(
            width = ringWidth,
            color = if (focused) TvDpadFocusRingColor else Color.Transparent,
            shape = shape,
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = onClick,
        )
}

@Composable
fun TvIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The same source must reach IconButton and tvFocusRing, otherwise the ring never sees the
    // button gain focus.
    val interactionSource = remember { MutableInteractionSource() }
    IconButton(
        onClick = onClick,
        modifier = modifier.tvFocusRing(interactionSource, CircleShape),
        enabled = enabled,
        interactionSource = interactionSource,
        content = content,
    )
}
