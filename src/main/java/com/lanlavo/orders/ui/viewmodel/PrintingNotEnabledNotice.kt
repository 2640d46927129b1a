/*
 * Reports that printing is off in settings by passing a fixed Bulgarian message to the callback.
 */
package com.lanlavo.orders.ui.viewmodel

private suspend fun notifyPrintingNotEnabled(
    onFinished: (String) -> Unit
) {
    onFinished("Печатът не е включен в настройки.")
}
