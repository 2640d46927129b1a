package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/** Тяло на POST /api/price-rules/preview-batch – редовете на един документ, по ред. */
data class PriceRulePreviewBatchRequestDTO(
    @SerializedName("previews") val previews: List<PriceRulePreviewRequestDTO>
)
