/*
 * Selects all of the quantity field's text after an 80 ms pause, but only if the field has focus
 * when called.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

internal suspend fun selectQuantityAfterFocus(
    qtyHasFocus: MutableState<Boolean>,
    quantity: MutableState<TextFieldValue>
) {
    if (!qtyHasFocus.value) return
    delay(80)
    // The selection spans from 0 to the text length, so "12" gives 0..2.
    quantity.value = quantity.value.copy(
        selection = TextRange(0, quantity.value.text.length)
    )
}
