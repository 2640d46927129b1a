/*
 * Carries one JSON row pairing a good's id with its output price.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

data class LastPriceRowDTO(
    @SerializedName("good_id") val goodId: Int,
    @SerializedName("price_out") val priceOut: Double
)
