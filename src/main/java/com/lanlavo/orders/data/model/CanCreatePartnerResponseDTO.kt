package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/** Отговор от GET /api/proxy/users/can-create-partner. Absent keys read as "not allowed". */
data class CanCreatePartnerResponseDTO(
    @SerializedName(value = "can_create", alternate = ["canCreate"]) val canCreate: Boolean = false,
    @SerializedName("message") val message: String? = null
)
