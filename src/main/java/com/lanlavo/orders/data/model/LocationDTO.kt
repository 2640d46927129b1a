package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * priceGroup defaults to 2 and groupId to -1 when they are missing, from Gson too: every field has a
 * default, so Gson builds the object through the no-argument constructor.
 */
data class LocationDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("price_group") val priceGroup: Int = 2,
    @SerializedName("group_id") val groupId: Int = -1,
    @SerializedName("deleted") val deleted: Boolean = false
)
