package com.lanlavo.orders.ui.viewmodel

/**
 * Printing-disabled outcome: the print toggle in settings is off.
 */
internal class ReprintPrinterDisabledNotice(
    private val onFinished: (String) -> Unit
) {
    fun execute() {
        onFinished("Печатът на поръчката е изключен в настройки.")
    }
}
