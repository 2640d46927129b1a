package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * One rule that a price-rule preview applied. Every parameter has a default, so absent keys keep
 * it: an empty name and priority 0. Lower priority comes first.
 */
data class PriceRuleAppliedDTO(
    @SerializedName("name") val name: String = "",
    @SerializedName("priority") val priority: Int = 0
)
