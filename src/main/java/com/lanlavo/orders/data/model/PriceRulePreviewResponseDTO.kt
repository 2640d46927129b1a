/*
 * Gson maps a price-rule preview result from JSON, taking camelCase names or their snake_case
 * alternates for every field except messages, which has a single name.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * The four price and discount values are non-null Doubles with no default, so Kotlin callers must
 * supply them; quantity, note and stop message are nullable, and the two lists default to empty
 * when the object is built in Kotlin.
 */
data class PriceRulePreviewResponseDTO(
    @SerializedName(value = "initialPrice", alternate = ["initial_price"])
    val initialPrice: Double,
    @SerializedName(value = "initialDiscount", alternate = ["initial_discount"])
    val initialDiscount: Double,
    @SerializedName(value = "finalPrice", alternate = ["final_price"])
    val finalPrice: Double,
    @SerializedName(value = "finalDiscount", alternate = ["final_discount"])
    val finalDiscount: Double,
    @SerializedName(value = "finalQtty", alternate = ["final_qtty"])
    val finalQtty: Double? = null,
    @SerializedName(value = "finalNote", alternate = ["final_note"])
    val finalNote: String? = null,
    @SerializedName(value = "stopMessage", alternate = ["stop_message"])
    val stopMessage: String? = null,
    @SerializedName("messages")
    val messages: List<String> = emptyList(),
    @SerializedName(value = "appliedRules", alternate = ["applied_rules"])
    val appliedRules: List<PriceRuleAppliedDTO> = emptyList()
)
