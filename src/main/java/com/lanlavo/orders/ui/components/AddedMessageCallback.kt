/*
 * Stores the reported message in shared state only when the call succeeded, so a failure keeps the
 * previous message.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.runtime.MutableState

internal class AddedMessageCallback(
    private val addedMessage: MutableState<String>
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        if (success) addedMessage.value = msg
    }
}
