package com.lanlavo.orders.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

/**
 * Мгновенный сдвиг строки при drag: если строка раскрыта — в пределах [0, +R];
 * иначе — в окне [−R, +R].
 */
internal suspend fun snapDragOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    revealPx: Float,
    isRevealed: MutableState<Boolean>,
) {
    if (isRevealed.value) {
        // For example, 90 + 30 with revealPx 100 snaps to 100. A negative revealPx makes coerceIn
        // throw.
        val target = (offsetX.value + dragAmount).coerceIn(0f, revealPx)
        // snapTo moves at once with no animation, so the row tracks each drag step.
        offsetX.snapTo(target)
    } else {
        val target = (offsetX.value + dragAmount).coerceIn(-revealPx, revealPx)
        offsetX.snapTo(target)
    }
}
