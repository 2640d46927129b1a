package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Елемент от GET /api/price-rules/active – активно правило за цени.
 * A null condition matches anything; group codes match by prefix. Every parameter has a default,
 * so absent keys keep it.
 */
data class PriceRuleDefinitionDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("priority") val priority: Int = 0,
    @SerializedName("operation_type") val operationType: Int? = null,
    @SerializedName("partner_group") val partnerGroup: String? = null,
    @SerializedName("goods_group_code") val goodsGroupCode: String? = null,
    @SerializedName("good_id") val goodId: Int? = null,
    @SerializedName("min_qtty") val minQtty: Double? = null,
    @SerializedName("discount_percent") val discountPercent: Double? = null,
    @SerializedName("date_from") val dateFrom: String? = null,
    @SerializedName("date_to") val dateTo: String? = null
)
