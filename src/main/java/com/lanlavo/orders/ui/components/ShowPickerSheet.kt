/*
 * Suspends while the picker sheet animates open, so it must be called from a coroutine.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun showPickerSheet(pickerSheetState: SheetState) {
    pickerSheetState.show()
}
