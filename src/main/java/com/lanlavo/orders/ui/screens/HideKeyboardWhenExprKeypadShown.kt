/*
 * Hides the soft keyboard only while the expression keypad is showing; a null controller does
 * nothing.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal fun hideKeyboardWhenExprKeypadShown(
    keyboardController: SoftwareKeyboardController?,
    showExprKeypad: MutableState<Boolean>
) {
    if (!showExprKeypad.value) return
    keyboardController?.hide()
}
