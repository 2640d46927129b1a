package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/** Тяло на POST /api/proxy/partners/favorite-item и /favorite-item/remove (маркер 71). */
data class FavoriteItemRequestDTO(
    @SerializedName("partner_id") val partnerId: Int,
    @SerializedName("good_id") val goodId: Int,
    @SerializedName("user_id") val userId: Int
)
