package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Отговор от GET /api/proxy/partners/groups – група контрагенти.
 * Groups nest by code prefix, as the goods groups do.
 */
data class PartnersGroupDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String
)
