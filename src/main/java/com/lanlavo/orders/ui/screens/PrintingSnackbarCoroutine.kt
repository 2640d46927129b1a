/*
 * Invoked from a coroutine, it shows a fixed snackbar saying that printing is in progress.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.material3.SnackbarHostState

/** Лямбда за снэкбар. */
internal class PrintingSnackbarCoroutine(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("Принтиране…")
    }
}
