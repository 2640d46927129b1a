/*
 * Reports, through the onFinished callback, a fixed message that no printer is selected in
 * settings.
 */
package com.lanlavo.orders.ui.viewmodel

internal class ReprintNoPrinterNotice(
    private val onFinished: (String) -> Unit
) {
    fun execute() {
        onFinished("Няма избран принтер в настройки.")
    }
}
