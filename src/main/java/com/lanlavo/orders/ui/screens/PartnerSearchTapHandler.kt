/*
 * Builds a pointer-input handler that runs the keyboard-hiding action held in a State once per
 * gesture, on its first down.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Hides the partner keyboard on every touch down, consumed or not.
internal fun PartnerSearchTapHandler(
    hidePartnerKeyboard: State<() -> Unit>,
): PointerInputEventHandler {
    return PointerInputEventHandler {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            // The State is read at each touch, so the action stored there most recently runs.
            hidePartnerKeyboard.value()
        }
    }
}
