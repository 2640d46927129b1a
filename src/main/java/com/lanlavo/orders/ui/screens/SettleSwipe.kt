package com.lanlavo.orders.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

// Settles a row after a drag: closes an open reveal, reveals past the trigger,
// or opens the description when swiped far enough the other way.
internal suspend fun settleSwipe(
    offsetX: Animatable<Float, AnimationVector1D>,
    triggerPx: Float,
    revealPx: Float,
    onOpenDescription: () -> Unit,
    isRevealed: MutableState<Boolean>
) {
    when {
        // An open row always closes first, whatever the drag distance.
        isRevealed.value -> {
            offsetX.animateTo(0f)
            isRevealed.value = false
        }
        offsetX.value >= triggerPx -> {
            // Snaps to revealPx, not to where the drag stopped.
            offsetX.animateTo(revealPx)
            isRevealed.value = true
        }
        offsetX.value <= -triggerPx -> {
            offsetX.animateTo(0f)
            // Runs only after the row has animated back to 0.
            onOpenDescription()
        }
        else -> {
            offsetX.animateTo(0f)
        }
    }
}
