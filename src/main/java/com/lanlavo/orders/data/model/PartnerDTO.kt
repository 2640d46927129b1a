package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * DTO for partner/client
 */
data class PartnerDTO(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("company")
    val company: String,
    
    @SerializedName("city")
    val city: String?,
    
    @SerializedName("phone")
    val phone: String?,
    
    @SerializedName("group_id")
    val groupId: Int?,
    
    @SerializedName("price_group")
    val priceGroup: Int = 1,
    
    @SerializedName("discount")
    val discount: Double = 0.0,
    
    @SerializedName("vat_id")
    val vatId: String?,
    
    @SerializedName("code")
    val code: String?,
    
    @SerializedName("payment_days")
    val paymentDays: Int = 0,
    
    @SerializedName("deleted")
    val deleted: Boolean = false,
    
    @SerializedName("bulstat")
    val bulstat: String? = null
)
