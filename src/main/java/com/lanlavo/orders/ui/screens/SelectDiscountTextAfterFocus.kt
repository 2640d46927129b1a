/*
 * If docFocused is true on entry, this waits 80 ms and then selects the whole discount field text.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

internal suspend fun selectDiscountTextAfterFocus(
    docFocused: MutableState<Boolean>,
    discountFieldValue: MutableState<TextFieldValue>
) {
    // Focus is read only here and is not checked again after the delay.
    if (!docFocused.value) return
    delay(80)
    discountFieldValue.value = discountFieldValue.value.copy(
        selection = TextRange(0, discountFieldValue.value.text.length)
    )
}
