/*
 * Zero-argument action that passes its item to the favorite-adding handler with an
 * AddedMessageCallback, so only a successful result updates the shared message.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.runtime.MutableState
import com.lanlavo.orders.data.model.ItemDTO

internal class FavoriteAddAction(
    private val onAddFavorite: (ItemDTO, (Boolean, String) -> Unit) -> Unit,
    private val item: ItemDTO,
    private val addedMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onAddFavorite(item, AddedMessageCallback(addedMessage))
    }
}
