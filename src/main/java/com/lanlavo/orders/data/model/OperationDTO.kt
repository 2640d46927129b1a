/*
 * Holds one operation row as Gson reads it, covering document, partner, object, good, quantity,
 * price, discount and note. Helpers in Models.kt read quantity, priceOut and discount, counting
 * null as zero, to build line totals and a discount label, and they clamp discount into 0 to 100.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key good_id lands in itemId and qtty lands in quantity, while note also accepts a
 * capitalised Note key.
 */
data class OperationDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("document_number") val documentNumber: Int,
    @SerializedName("date") val date: String?,
    @SerializedName("partner_id") val partnerId: Int?,
    @SerializedName("partner_name") val partnerName: String?,
    @SerializedName("object_id") val objectId: Int?,
    @SerializedName("object_name") val objectName: String?,
    @SerializedName("good_id") val itemId: Int?,
    @SerializedName("item_name") val itemName: String?,
    @SerializedName("item_code") val itemCode: String?,
    @SerializedName("measure1") val measure1: String? = null,
    @SerializedName("serial_number") val serialNumber: String? = null,
    @SerializedName("qtty") val quantity: Double?,
    @SerializedName("price_out") val priceOut: Double?,
    @SerializedName("discount") val discount: Double? = null,
    @SerializedName(value = "note", alternate = ["Note"]) val note: String?,
    @SerializedName("src_doc_id") val srcDocId: Int? = 0,
    @SerializedName(value = "order_transformed", alternate = ["orderTransformed"]) val orderTransformed: Int? = 0,
    @SerializedName("user_real_time") val userRealTime: String? = null,
    @SerializedName("vat_rate") val vatRate: Double? = null,
)
