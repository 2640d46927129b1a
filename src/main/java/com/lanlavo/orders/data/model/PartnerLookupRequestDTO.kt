package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/** Тяло на POST /api/proxy/partners/lookup – търсене по БУЛСТАТ/ЕИК. */
data class PartnerLookupRequestDTO(
    @SerializedName("bulstat") val bulstat: String
)
