/*
 * Pairs an objectId with a list of partnerGroupIds.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Defaults are 0 and an empty list.
 */
data class ReplicationObjectMapDTO(
    @SerializedName("objectId")
    val objectId: Int = 0,
    @SerializedName("partnerGroupIds")
    val partnerGroupIds: List<Int> = emptyList()
)
