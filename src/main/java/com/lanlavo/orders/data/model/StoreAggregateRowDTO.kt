/*
 * Maps one JSON row of item quantities with snake_case keys onto Kotlin properties through Gson.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * The quantities are nullable, so missing keys stay null instead of becoming zero.
 */
data class StoreAggregateRowDTO(
    @SerializedName("good_id")
    val itemId: Int,
    @SerializedName("qty_object")
    val qtyObject: Double?,
    @SerializedName("qty_group")
    val qtyGroup: Double?,
    @SerializedName("qty_global")
    val qtyGlobal: Double?
)
