/*
 * Holds a snackbar host and a fixed message, so that invoking the object from a coroutine shows
 * that message.
 */
package com.lanlavo.orders.ui.screens

import androidx.compose.material3.SnackbarHostState

/** Лямбда за снэкбар. */
internal class MessageSnackbarCoroutine(
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(message)
    }
}
