/*
 * Refreshes docText from documentDiscountPercent through discountToEditString, but leaves docText
 * untouched while docFocused is true.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanlavo.orders.ui.viewmodel.NewOrderUiState

internal fun syncDocDiscountText(
    docFocused: MutableState<Boolean>,
    uiState: State<NewOrderUiState>,
    docText: MutableState<String>
) {
    if (docFocused.value) return
    docText.value = discountToEditString(uiState.value.documentDiscountPercent)
}
