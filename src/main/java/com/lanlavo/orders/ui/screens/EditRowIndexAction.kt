/*
 * A no-argument callback that, when invoked, sets editRowIndex to the fixed sourceIndex.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.runtime.MutableState

internal class EditRowIndexAction(
    private val sourceIndex: Int,
    private val editRowIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        editRowIndex.value = sourceIndex
    }
}
