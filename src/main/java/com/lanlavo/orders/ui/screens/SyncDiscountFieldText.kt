/*
 * Copies docText into the discount field only when the field is unfocused and the two texts
 * differ, putting the cursor at the end.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal fun syncDiscountFieldText(
    docFocused: MutableState<Boolean>,
    discountFieldValue: MutableState<TextFieldValue>,
    docText: MutableState<String>
) {
    if (docFocused.value) return
    if (discountFieldValue.value.text == docText.value) return
    val t = docText.value
    // For "5.5", the cursor is placed at index 3.
    discountFieldValue.value = TextFieldValue(t, TextRange(t.length))
}
