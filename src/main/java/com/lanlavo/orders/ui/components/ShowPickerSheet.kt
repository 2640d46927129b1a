package com.lanlavo.orders.ui.components

import androidx.compose.material3.SheetState

private suspend fun showPickerSheet(pickerSheetState: SheetState) {
    // Suspends until the sheet's show animation ends; call it from a coroutine.
    pickerSheetState.show()
}
