/*
 * Collects every value and state holder that a one-tap add needs and hands them to performQuickAdd
 * when invoked.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.orders.data.model.ItemDTO

/**
 * Keeps references to the MutableState holders, not their values, so performQuickAdd reads and
 * writes the current state at the moment the action runs.
 */
internal class QuickAddAction(
    private val item: ItemDTO,
    private val itemPrice: Double,
    private val maxLineDiscountPercent: Double,
    private val onItemSelected: (ItemDTO, Double, Double, Double) -> Unit,
    private val addedMessage: MutableState<String>,
    private val selectedItem: MutableState<ItemDTO?>,
    private val quantity: MutableState<TextFieldValue>,
    private val price: MutableState<String>,
    private val lineDiscount: MutableState<String>,
    private val barcodeAmbiguousIds: MutableState<Set<Int>>,
    private val searchFilterLocked: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The argument order differs from the constructor's, with item and itemPrice last, and any
        // change must match performQuickAdd's parameter list.
        performQuickAdd(
            maxLineDiscountPercent, onItemSelected, addedMessage, selectedItem, quantity, price,
            lineDiscount, barcodeAmbiguousIds, searchFilterLocked, searchQuery, item, itemPrice
        )
    }
}
