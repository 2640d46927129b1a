package com.lanlavo.orders.data.model

import com.google.gson.annotations.SerializedName

/**
 * DTO for operation response
 */
data class OperationResponseDTO(
    @SerializedName("id")
    val id: Int?,
    
    @SerializedName("document_number")
    val documentNumber: Int?
)
