/*
 * A no-argument callback that removes the row at the captured sourceIndex through the view model's
 * removeRow extension.
 */
package com.lanlavo.orders.ui.screens

import com.lanlavo.orders.ui.viewmodel.OrdersViewModel
import com.lanlavo.orders.ui.viewmodel.removeRow

internal class RemoveRowAction(
    private val viewModel: OrdersViewModel,
    private val sourceIndex: Int
) : () -> Unit {
    override fun invoke() {
        viewModel.removeRow(sourceIndex)
    }
}
