package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/** Елемент от GET /api/proxy/operations/applied-rules – правило, приложено към документ. */
data class AppliedRuleLogDTO(
    @SerializedName(value = "name", alternate = ["rule_name"]) val name: String = "",
    @SerializedName("good_id") val goodId: Int? = null
)
