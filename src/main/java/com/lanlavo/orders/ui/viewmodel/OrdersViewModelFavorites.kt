/*
 * Adds or removes an item in the selected partner's favourites on the manager, then updates the
 * local marker map. Both public calls go through changeFavorite. It checks that a partner is
 * chosen, sends the request on the IO dispatcher and passes a success flag and a message to
 * onResult on the main thread. The marker map changes only after a successful answer.
 */
package com.lanlavo.orders.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanlavo.orders.data.model.FavoriteItemRequestDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.util.ApiErrorMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Добавя стоката в любимите на избрания контрагент в Мениджъра и слага маркер 71.
 * onResult(успех, текст) се вика на main нишката.
 */
fun OrdersViewModel.addFavorite(item: ItemDTO, onResult: (Boolean, String) -> Unit) =
    changeFavorite(item, add = true, onResult = onResult)

/** Маха стоката от любимите на избрания контрагент и маркер 71 (72 остава). */
fun OrdersViewModel.removeFavorite(item: ItemDTO, onResult: (Boolean, String) -> Unit) =
    changeFavorite(item, add = false, onResult = onResult)

/**
 * With no selected partner it fails at once and sends no request. The partner is captured here so
 * that a later partner change can be detected.
 */
private fun OrdersViewModel.changeFavorite(item: ItemDTO, add: Boolean, onResult: (Boolean, String) -> Unit) {
    val state = _newOrderState.value
    val partner = state.selectedPartner
    if (partner == null) {
        onResult(false, "Изберете контрагент.")
        return
    }
    val request = FavoriteItemRequestDTO(partnerId = partner.id, goodId = item.id, userId = state.currentUserId)
    viewModelScope.launch {
        val error = withContext(Dispatchers.IO) {
            try {
                val response = if (add) api.addFavoriteItem(request) else api.removeFavoriteItem(request)
                // A non-successful HTTP answer becomes the manager's error text, and null means
                // success.
                if (response.isSuccessful) null else ApiErrorMessages.fromResponse(response)
            } catch (e: Exception) {
                e.message ?: "Няма връзка с Мениджъра."
            }
        }
        if (error != null) {
            onResult(false, error)
            return@launch
        }
        val current = _newOrderState.value
        // The partner may have changed while the request ran; its markers are not touched then.
        if (current.selectedPartner?.id == partner.id) {
            val markers = current.partnerItemMarkers.toMutableMap()
            // A mandatory marker outranks favourite, so adding never replaces it. Removing deletes
            // only a favourite marker, so a mandatory one stays.
            if (add && markers[item.id] != OperationType.MANDATORY) markers[item.id] = OperationType.FAVORITE
            if (!add && markers[item.id] == OperationType.FAVORITE) markers.remove(item.id)
            _newOrderState.value = current.copy(partnerItemMarkers = markers)
        }
        onResult(true, if (add) "Добавено в любими: ${item.name}" else "Премахнато от любими: ${item.name}")
    }
}
