/*
 * Reports, through the onFinished callback, a fixed message that there are no rows to print.
 */
package com.lanlavo.orders.ui.viewmodel

internal class ReprintNoRowsNotice(
    private val onFinished: (String) -> Unit
) {
    fun execute() {
        onFinished("Няма редове за печат.")
    }
}
