package com.lanlavo.orders.ui.viewmodel

/**
 * Printing-disabled outcome; its text matches ReprintNoPrinterNotice's.
 */
internal class ReprintPrinterDisabledNotice(
    private val onFinished: (String) -> Unit
) {
    fun execute() {
        onFinished("Няма избран принтер в настройки.")
    }
}
