/*
 * Holds one nomenclature group as Gson reads it: a numeric id plus code and name strings.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

data class NomenclatureGroupDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
)
