/*
 * Wraps a partner lookup result: status flags, a message and optional details.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * The lookup field stays null when the JSON omits it.
 */
data class PartnerLookupResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("found") val found: Boolean = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("lookup") val lookup: PartnerLookupInfoDTO? = null
)
