/*
 * Fetches the image URLs for an item's code and writes them to shared state along with a loading
 * flag, and on failure stores an empty list instead of throwing.
 */
package com.lanlavo.orders.ui.components

import androidx.compose.runtime.MutableState
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.network.RetrofitClient

internal suspend fun loadDescriptionImages(
    item: ItemDTO,
    descriptionImageUrls: MutableState<List<String>>,
    descriptionImagesLoading: MutableState<Boolean>
) {
    // A null or blank code, such as "  ", becomes empty and skips the request.
    val code = item.code?.trim().orEmpty()
    if (code.isEmpty()) {
        descriptionImageUrls.value = emptyList()
        descriptionImagesLoading.value = false
        return
    }
    descriptionImagesLoading.value = true
    // runCatching turns exceptions from the request into an empty list, so the loading flag is
    // still reset below.
    val urls = runCatching {
        val response = RetrofitClient.getApiService().getItemImages(code)
        // A non-2xx response and a null body both give an empty list.
        if (response.isSuccessful) response.body().orEmpty() else emptyList()
    }.getOrDefault(emptyList())
    descriptionImageUrls.value = urls
    descriptionImagesLoading.value = false
}
