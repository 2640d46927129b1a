package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Отговор от POST /api/proxy/partners/create-from-bulstat. partner is null when ok is false;
 * lookup carries what the bulstat lookup found, when it found anything.
 */
data class CreatePartnerFromBulstatResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("partner") val partner: PartnerDTO? = null,
    @SerializedName("lookup") val lookup: PartnerLookupInfoDTO? = null
)
