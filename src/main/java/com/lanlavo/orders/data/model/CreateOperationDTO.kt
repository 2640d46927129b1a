package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for creating a warehouse operation.
 */
data class CreateOperationDTO(
    // Optional client-local operation identifier
    @SerializedName("client_op_id") val clientOpId: String? = null,

    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("date") val date: String,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("partner_id") val partnerId: Int?,
    @SerializedName("operator_id") val operatorId: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("note") val note: String?,

    @SerializedName("good_id") val goodId: Int,
    @SerializedName("qtty") val qtty: Double,
    @SerializedName("price_in") val priceIn: Double,
    @SerializedName("price_out") val priceOut: Double,
    @SerializedName("discount") val discount: Double = 0.0,
    // "NA" is the default lot label
    @SerializedName("lot") val lot: String = "NA",
    // Default lot_id is 1
    @SerializedName("lot_id") val lotId: Int = 1,

    // Names of the applied price rules
    @SerializedName("applied_rule_names") val appliedRuleNames: List<String>? = null,

    // Classification groups
    @SerializedName("goods_group_code") val goodsGroupCode: String? = null,
    @SerializedName("partner_group") val partnerGroup: String? = null,
    @SerializedName("object_group") val objectGroup: String? = null,
    @SerializedName("user_group") val userGroup: String? = null,

    // Denormalized good identity
    @SerializedName("good_barcode1") val goodBarcode1: String? = null,
    @SerializedName("good_barcode2") val goodBarcode2: String? = null,
    @SerializedName("good_barcode3") val goodBarcode3: String? = null,
    @SerializedName("good_catalog1") val goodCatalog1: String? = null,
    @SerializedName("good_catalog2") val goodCatalog2: String? = null,
    @SerializedName("good_catalog3") val goodCatalog3: String? = null,
    @SerializedName("good_name") val goodName: String? = null
)
