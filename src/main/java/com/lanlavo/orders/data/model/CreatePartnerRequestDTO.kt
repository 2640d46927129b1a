package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Тяло на POST /api/proxy/partners/create – контрагент, въведен на ръка.
 * Defaults group_id -1 and object_id 0 are sent whenever callers omit them, as for the bulstat
 * request.
 */
data class CreatePartnerRequestDTO(
    @SerializedName("company") val company: String,
    @SerializedName("bulstat") val bulstat: String? = null,
    @SerializedName("vat_id") val vatId: String? = null,
    @SerializedName("mol") val mol: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("group_id") val groupId: Int = -1,
    @SerializedName("object_id") val objectId: Int = 0
)
