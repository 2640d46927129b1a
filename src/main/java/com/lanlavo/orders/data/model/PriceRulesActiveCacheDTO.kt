/*
 * Holds a cached list of price-rule definitions, with optional fetch time and error text.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON name fetched_at is primary, and fetchedAt is accepted as an alternate.
 */
data class PriceRulesActiveCacheDTO(
    @SerializedName("rules")
    val rules: List<PriceRuleDefinitionDTO> = emptyList(),
    @SerializedName(value = "fetched_at", alternate = ["fetchedAt"])
    val fetchedAt: String? = null,
    @SerializedName("error")
    val error: String? = null
)
