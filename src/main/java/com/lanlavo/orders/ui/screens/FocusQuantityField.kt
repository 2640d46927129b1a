/*
 * Moves focus to the quantity field after a 60 ms pause, then hides the soft keyboard, but only
 * once the field is attached.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

internal suspend fun focusQuantityField(
    keyboardController: SoftwareKeyboardController?,
    qtyFieldAttached: MutableState<Boolean>,
    focusRequester: FocusRequester
) {
    if (!qtyFieldAttached.value) return
    delay(60)
    // Any exception thrown by requestFocus is caught and dropped.
    runCatching { focusRequester.requestFocus() }
    keyboardController?.hide()
}
