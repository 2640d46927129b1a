package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Отговор от POST /api/price-rules/preview-batch. results follow the order of the previews; a
 * stop message means a rule refuses the whole document. Absent keys stay null.
 */
data class PriceRulePreviewBatchResponseDTO(
    @SerializedName("results") val results: List<PriceRulePreviewResponseDTO>? = null,
    @SerializedName(value = "stopMessage", alternate = ["stop_message"])
    val stopMessage: String? = null
)
