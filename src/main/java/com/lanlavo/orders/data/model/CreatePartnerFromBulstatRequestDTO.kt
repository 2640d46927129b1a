/*
 * Gson maps these fields to the snake_case JSON keys of a request body that creates a partner from
 * a bulstat.
 */
package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * Omitted group_id and object_id default to -1 and 0, and are still sent because they are
 * non-null.
 */
data class CreatePartnerFromBulstatRequestDTO(
    @SerializedName("bulstat")    val bulstat: String,
    @SerializedName("user_id")    val userId: Int,
    @SerializedName("group_id")   val groupId: Int = -1,
    @SerializedName("object_id")  val objectId: Int = 0
)
