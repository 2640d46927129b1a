/*
 * If daysHasFocus is true on entry, this waits 80 ms and then selects all of the days field's
 * text.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

internal suspend fun selectDaysTextAfterFocus(
    daysHasFocus: MutableState<Boolean>,
    daysField: MutableState<TextFieldValue>
) {
    if (!daysHasFocus.value) return
    delay(80)
    // For the text "14", the selection becomes TextRange(0, 2).
    daysField.value = daysField.value.copy(selection = TextRange(0, daysField.value.text.length))
}
