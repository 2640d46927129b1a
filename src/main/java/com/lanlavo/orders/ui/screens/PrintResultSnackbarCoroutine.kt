/*
 * Shows the result of a print as a snackbar. A null err means success; otherwise the error text is
 * appended to a failure message.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.material3.SnackbarHostState

/** Лямбда за снэкбар с резултата от печата. */
internal class PrintResultSnackbarCoroutine(
    private val snackbarHostState: SnackbarHostState,
    private val err: String?,
) {
    suspend operator fun invoke() {
        if (err == null) {
            snackbarHostState.showSnackbar("Успешен печат")
        } else {
            snackbarHostState.showSnackbar("Грешка при печат: $err")
        }
    }
}
