package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Отговор от GET /api/proxy/items/groups – номенклатурна група на стоките.
 * Groups nest by code prefix: "01" covers "0105" but not "02".
 */
data class GoodsGroupDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String
)
