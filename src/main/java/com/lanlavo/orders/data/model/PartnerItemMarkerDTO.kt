package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * DTO for partner item marker
 */
data class PartnerItemMarkerDTO(
    @SerializedName("good_id")
    val goodId: Int,
    
    @SerializedName("marker_type")
    val markerType: Int,
    
    @SerializedName("qtty")
    val quantity: Double? = 0.0
)
