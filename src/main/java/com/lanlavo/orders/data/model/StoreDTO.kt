package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/** Отговор от GET /api/proxy/store – наличност по обект. */
data class StoreDTO(
    @SerializedName("object_id") val objectId: Int?,
    @SerializedName("good_id") val itemId: Int,
    @SerializedName("qtty") val quantity: Double?,
    @SerializedName("price") val price: Double?,
    @SerializedName("lot") val lot: String? = null,
    @SerializedName("lot_id") val lotId: Int? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("serial_number") val serialNumber: String? = null
)
