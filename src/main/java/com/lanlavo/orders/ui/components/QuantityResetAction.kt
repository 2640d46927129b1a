/*
 * Selects an item and resets the edit fields to their defaults: its price as text, a quantity of
 * one and no line discount.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.orders.data.model.ItemDTO

internal class QuantityResetAction(
    private val item: ItemDTO,
    private val itemPrice: Double,
    private val selectedItem: MutableState<ItemDTO?>,
    private val price: MutableState<String>,
    private val quantity: MutableState<TextFieldValue>,
    private val lineDiscount: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedItem.value = item
        // Double.toString gives text such as "12.5" or "10.0", not a locale-formatted price.
        price.value = itemPrice.toString()
        // TextRange(0, 1) selects the whole "1", so typing replaces it instead of adding to it.
        quantity.value = TextFieldValue("1", TextRange(0, 1))
        lineDiscount.value = ""
    }
}
