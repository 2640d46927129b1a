package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/** Отговор от POST /api/proxy/partners/create. partner is null when ok is false. */
data class CreatePartnerResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("partner") val partner: PartnerDTO? = null
)
