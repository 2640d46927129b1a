/*
 * Waits for the first press of a gesture, then clears focus and hides the keyboard through the
 * controller and both IME helpers.
 */
package com.lanlavo.orders.ui.components

import android.content.Context
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun AwaitPointerEventScope.clearFocusOnTap(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    view: View
) {
    // With requireUnconsumed = false the tap still counts when a child, such as a button, has
    // already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    // force = true clears focus even from a component that has captured it.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    hideIme(context, view)
    hideImeForActivity(context)
}
