/*
 * Forwards a caller-supplied message unchanged to the onFinished callback when executed.
 */
package com.lanlavo.orders.ui.viewmodel

internal class ReprintResultNotice(
    private val onFinished: (String) -> Unit,
    private val message: String
) {
    fun execute() {
        onFinished(message)
    }
}
