package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Тяло на POST /api/price-rules/preview – един ред, както ще бъде изпратен.
 * The order of the parameters is the one priceRulePreviewRequestFor passes them in; partnerId 0 means an
 * unknown partner. date is yyyy-MM-dd.
 */
data class PriceRulePreviewRequestDTO(
    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("good_id") val goodId: Int,
    @SerializedName("partner_id") val partnerId: Int,
    @SerializedName("partner_group") val partnerGroup: String?,
    @SerializedName("object_group") val objectGroup: String?,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("date") val date: String,
    @SerializedName("price_out") val priceOut: Double,
    @SerializedName("discount") val discount: Double,
    @SerializedName("qtty") val qtty: Double,
    @SerializedName("goods_group_code") val goodsGroupCode: String?,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("user_group") val userGroup: String?,
    @SerializedName("good_barcode1") val goodBarcode1: String?,
    @SerializedName("good_barcode2") val goodBarcode2: String?,
    @SerializedName("good_barcode3") val goodBarcode3: String?,
    @SerializedName("good_catalog1") val goodCatalog1: String?,
    @SerializedName("good_catalog2") val goodCatalog2: String?,
    @SerializedName("good_catalog3") val goodCatalog3: String?,
    @SerializedName("good_name") val goodName: String?
)

/** Заявката за проверка на ценовите правила за един ред (при запис и при офлайн изпращане). */
fun priceRulePreviewRequestFor(row: CreateOperationDTO): PriceRulePreviewRequestDTO =
    PriceRulePreviewRequestDTO(
        row.operationType,
        row.goodId,
        row.partnerId ?: 0,
        row.partnerGroup,
        row.objectGroup,
        row.objectId,
        row.date.take(10),
        row.priceOut,
        row.discount,
        row.qtty,
        row.goodsGroupCode,
        row.userId,
        row.userGroup,
        row.goodBarcode1,
        row.goodBarcode2,
        row.goodBarcode3,
        row.goodCatalog1,
        row.goodCatalog2,
        row.goodCatalog3,
        row.goodName
    )
